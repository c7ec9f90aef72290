/*
 * Builds an HTML bill of materials for a board configuration. groupModulesByVoltage walks every
 * physical field, buckets module types by supply voltage, sums module counts per type inside each
 * bucket and totals each bucket's power. saveBom passes the resulting ModuleGroup list to a Pebble
 * template and renders it into the given file.
 */
package info.jalralor.editor.util;

import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.loader.FileLoader;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import info.jalralor.editor.domain.BoardConfiguration;
import info.jalralor.editor.domain.ModuleType;
import info.jalralor.editor.domain.PhysicalField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Генератор спецификации оборудования
 */
public class BomGeneratorHelper {
    private BomGeneratorHelper() {
    }
    
    /**
     * Разбивает перечень модулей по напряжению, сохраняет в HTML поток
     * @param boardConfiguration конфигурация платы контроллера
     * @param file выходной файл спецификации
     */
    public static void saveBom(BoardConfiguration boardConfiguration, File file) throws IOException {
        try (PrintStream out = new PrintStream(new FileOutputStream(file))) {
            try {
                PebbleEngine engine = new PebbleEngine(new FileLoader());
                // FileLoader reads the template from the relative path ./bom-template.html, so the
                // lookup depends on the process working directory.
                PebbleTemplate compiledTemplate = engine.getTemplate("./bom-template.html");

                Map<String, Object> context = new HashMap<>();
                
                // The template receives the voltage-sorted ModuleGroup list under the key groups.
                context.put("groups", groupModulesByVoltage(boardConfiguration));
                
                try (FileWriter writer = new FileWriter(file)) {
                    compiledTemplate.evaluate(writer, context);
                }

            } catch (PebbleException e) {
                // Template errors are rethrown unchecked, so callers only have to handle the
                // declared IOException.
                throw new RuntimeException(e);
            }            
        }
    }

    /**
     * Разбивает конфигурацию платы на группы по напряжению
     * Кол-ва модулей группируется в пределах напряжения по типам модулей
     */
    private static List<ModuleGroup> groupModulesByVoltage(BoardConfiguration boardConfiguration) {
        // Maps each voltage to a map of module type to its summed module count.
        Map<Double, Map<ModuleType, Integer>> moduleByVoltageMap = new HashMap<>();
        
        for (PhysicalField physicalField : boardConfiguration.getAllPhysicalFields()) {
            ModuleType moduleType = physicalField.getModuleType();
            double voltage = moduleType.getVoltage();
            Map<ModuleType, Integer> moduleCountByTypeMap;
            // The voltage is boxed as an exact Double key, so two voltages that differ at all (for
            // example 3.3 and 3.30001) form separate groups.
            if (moduleByVoltageMap.containsKey(voltage)) {
                moduleCountByTypeMap = moduleByVoltageMap.get(voltage); 
            } else {
                moduleCountByTypeMap = new HashMap<>();
                moduleByVoltageMap.put(voltage, moduleCountByTypeMap);
            }
            
            // A type seen for the first time starts at 0. Two fields of the same type with counts
            // 2 and 3 leave 5 for that type.
            Integer moduleCount = moduleCountByTypeMap.get(moduleType);
            if (moduleCount == null) {
                moduleCount = 0;
            }
            moduleCountByTypeMap.put(moduleType, moduleCount + physicalField.getModuleCount());
        }
        List<ModuleGroup> resultGroups = new LinkedList<>();        

        List<Map.Entry<Double, Map<ModuleType, Integer>>> sortedGroups = new ArrayList<>(moduleByVoltageMap.entrySet());
        // HashMap iteration order is unspecified, so groups are sorted by ascending voltage.
        // Modules inside a group still follow HashMap order.
        sortedGroups.sort((e1, e2) -> Double.compare(e1.getKey(), e2.getKey()));

        for (Map.Entry<Double, Map<ModuleType, Integer>> group : sortedGroups) {
            List<Module> moduleList = new LinkedList<>();
            double power = 0;
            for (Map.Entry<ModuleType, Integer> elem : group.getValue().entrySet()) {
                Module mod = new Module(elem.getKey(), elem.getValue());
                moduleList.add(mod);
                // Group power is the sum of count times per-module power, so 5 modules of 0.2 add
                // 1.0.
                power += mod.itemCount * mod.type.getPower(); 
            }
            
            resultGroups.add(new ModuleGroup(group.getKey(), power, moduleList));
        }


        return resultGroups;
    }
    
    /**
     * Holds one voltage's module list and its summed power for the template.
     */
    private static class ModuleGroup {
        public double voltage;
        public double totalPower;
        public List<Module> modules;
        
        public ModuleGroup(double voltage, double totalPower, List<Module> modules) {
            this.voltage = voltage;
            this.totalPower = totalPower;
            this.modules = modules;
        }
    }
    
    /**
     * Holds one module type and its total count within a voltage group.
     */
    private static class Module {
        public ModuleType type;
        public int itemCount;
        
        public Module(ModuleType type, int cnt) {
            this.type = type;
            this.itemCount = cnt;
        }
        
        /**
         * Returns the same count times per-module power product that groupModulesByVoltage adds
         * into a group's total.
         */
        public double calculatePower() {
            return itemCount * type.getPower();
        }
    }
}
