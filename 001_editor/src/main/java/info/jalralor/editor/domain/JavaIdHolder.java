package info.jalralor.editor.domain;

import javafx.beans.property.StringProperty;

/**
 * Объект, которому назначается идентификатор для экспорта в исходный код Java
 */
public interface JavaIdHolder {

	String getJavaId();

	void setJavaId(String s);

	StringProperty javaIdProperty();
}
