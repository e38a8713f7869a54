/*
 * Builds, once when the class loads, a lookup from each ModifierTypeInfo constant declared on
 * ModifierTypeInfos (found by reflection and keyed by its lowercase bytecode method name) to that
 * constant, then uses it to turn a space-separated modifier string into a ModifierGroup.
 */
package apex.jorje.lsp.impl.index.symbol;

import apex.common.base.MoreStrings;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts Apex modifiers into Apex semantic model
 */
public class Modifiers {
	/**
	 * Must stay above MODIFIERS_BY_NAME: static fields initialize in order, and mapModifiersByName
	 * logs through this logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Modifiers.class);

	private static final Map<String, ModifierTypeInfo> MODIFIERS_BY_NAME = mapModifiersByName();

	/**
	 * @return lowercase bytecode method name of each modifier mapped to its type info
	 */
	private static Map<String, ModifierTypeInfo> mapModifiersByName() {
		Map<String, ModifierTypeInfo> modifiers = Maps.newHashMap();
		// getDeclaredFields returns fields of every access level; only those typed as a
		// ModifierTypeInfo are kept.
		for (Field field : ModifierTypeInfos.class.getDeclaredFields()) {
			if (ModifierTypeInfo.class.isAssignableFrom(field.getType())) {
				try {
					// get(null) reads a static field; any field that cannot be read this way
					// throws, is logged and is skipped, so the map is still built from the rest.
					ModifierTypeInfo type = (ModifierTypeInfo) field.get(null);
					// Keys are lowercased, so lookups must use lowercase words; a later field with
					// the same lowercased name replaces the earlier one.
					modifiers.put(type.getBytecodeMethodName().toLowerCase(), type);
				} catch (Exception e) {
					logger.error("Failed to initialize modifiers by name", e);
				}
			}
		}
		return modifiers;
	}

	/**
	 * @param modifiersSeparatedBySpaces - lowercase modifiers separated by spaces
	 * @return ModifierGroup
	 */
	static ModifierGroup toModifierGroup(String modifiersSeparatedBySpaces) {
		assert MoreStrings.isLowerCase(modifiersSeparatedBySpaces);
		List<ModifierTypeInfo> typeInfos = Lists.newArrayList();
		// Words with no map entry are dropped without error, so the group holds only recognised
		// modifiers.
		for (String modifier : modifiersSeparatedBySpaces.split(" ")) {
			Optional.ofNullable(MODIFIERS_BY_NAME.get(modifier)).ifPresent(typeInfos::add);
		}
		return ModifierGroup.builder().addModifierTypes(typeInfos).build();
	}
}
