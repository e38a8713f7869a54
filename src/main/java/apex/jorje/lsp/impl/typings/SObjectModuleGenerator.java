/*
 * Produces TypeScript declaration text for the fields of one compiled code unit. A visitor
 * collects each Field node reached during an additional validation pass. Map and collection fields
 * are dropped, and each remaining field is rendered through the template group's "module" rule
 * with its defining type's Apex name, its field name and a TypeScript type. The rendered pieces
 * are concatenated into one SOBJECT-kind module named after the code unit.
 */
package apex.jorje.lsp.impl.typings;

import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.type.ScalarTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Optional;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;

public class SObjectModuleGenerator implements ModuleGenerator {
  private static final String SOBJECT_TYPE_DEFINITION_STG = "sobject_typeDefinition.stg";
  private static final String MODULE_RULE = "module";
  private static final String SOBJECT_NAME = "sobjectName";
  private static final String FIELD_NAME = "fieldName";
  private static final String FIELD_TYPE = "fieldType";

  private final CodeUnit codeUnit;

  SObjectModuleGenerator(CodeUnit codeUnit) {
    this.codeUnit = codeUnit;
  }

  /**
   * Booleans map to "boolean", the four numeric basic types to "number" and strings to "string".
   * Every other scalar, and every non-scalar type through _default, maps to "any".
   */
  private static String normalizeFieldType(TypeInfo type) {
    return type.accept(
        new TypeInfoVisitor.Default<String>() {
          @Override
          protected String _default(TypeInfo type) {
            return TYPESCRIPT_TYPES.ANY.type;
          }

          @Override
          public String visit(ScalarTypeInfo type) {
            switch (type.getBasicType()) {
              case BOOLEAN:
                return TYPESCRIPT_TYPES.BOOLEAN.type;
              case DOUBLE:
              case DECIMAL:
              case INTEGER:
              case LONG:
                return TYPESCRIPT_TYPES.NUMBER.type;
              case STRING:
                return TYPESCRIPT_TYPES.STRING.type;
              case ANNOTATION:
              case APEX_OBJECT:
              case BLOB:
              case CURRENCY:
              case DATE_TIME:
              case DATE:
              case FLOW_INTERVIEW:
              case ID:
              case JAVA:
              case LIST_ITERATOR:
              case LIST:
              case MAP:
              case MODIFIER:
              case NULL:
              case OBJECT:
              case SET:
              case SOBJECT:
              case TIME:
              case VF_COMPONENT:
              case VOID:
                return TYPESCRIPT_TYPES.ANY.type;
            }
            // Reached only for a basic type outside the switch, which gets the same "any"
            // fallback.
            return TYPESCRIPT_TYPES.ANY.type;
          }
        });
  }

  /**
   * Loads and parses the template on every call, closing the resource after. Any failure, including
   * a missing resource, makes this field contribute an empty string instead of aborting the whole
   * module.
   */
  private static String getModule(Field node) {
    try (InputStream resource =
          TypeDefinitionGenerator.class
              .getClassLoader()
              .getResourceAsStream(SOBJECT_TYPE_DEFINITION_STG);
        InputStreamReader reader = new InputStreamReader(resource)) {
      StringTemplateGroup templates = new StringTemplateGroup(reader);
      // These attribute names must match the ones referenced inside the template's module rule.
      StringTemplate module = templates.getInstanceOf(MODULE_RULE);
      module.setAttribute(SOBJECT_NAME, node.getDefiningType().getApexName());
      module.setAttribute(FIELD_NAME, node.getFieldInfo().getName());
      module.setAttribute(FIELD_TYPE, normalizeFieldType(node.getFieldInfo().getType()));

      return module.toString();
    } catch (Exception ignore) {
      return "";
    }
  }

  @Override
  public Optional<TypeDefinitionModule> generateModulesIfApplicable() {
    SObjectFieldsVisitor visitor = new SObjectFieldsVisitor();
    // The visitor's list is filled during this pass, so getFields is only meaningful afterwards.
    codeUnit.additionalValidate(visitor);

    // The check runs before filtering, so a unit whose fields are all maps or collections still
    // yields a module, with empty content.
    if (!visitor.getFields().isEmpty()) {
      return Optional.of(
          new TypeDefinitionModule(
              TypeDefinitionGenerator.generateTypeDefinitionFileName(codeUnit),
              visitor
                  .getFields()
                  .stream()
                  .filter(f -> !CollectionTypeInfoUtil.isMapOrCollection(f.getFieldInfo().getType()))
                  .map(SObjectModuleGenerator::getModule)
                  .reduce("", String::concat),
              TypeDefinitionModule.Kind.SOBJECT));
    } else {
      return Optional.empty();
    }
  }

  /**
   * Each constant carries the literal TypeScript type keyword written into the template.
   */
  enum TYPESCRIPT_TYPES {
    NUMBER("number"),
    STRING("string"),
    BOOLEAN("boolean"),
    ANY("any");

    private final String type;

    TYPESCRIPT_TYPES(String type) {
      this.type = type;
    }
  }

  public static class SObjectFieldsVisitor extends AstVisitor<AdditionalPassScope> {
    private final List<Field> fields = Lists.newArrayList();

    @Override
    protected boolean defaultVisit() {
      return true;
    }

    @Override
    public void visitEnd(Field node, AdditionalPassScope scope) {
      super.visitEnd(node, scope);
      // Fields are appended in the order their visits end, and no duplicate check is made.
      fields.add(node);
    }

    List<Field> getFields() {
      return fields;
    }
  }
}
