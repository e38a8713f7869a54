package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.BinaryOp;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The result types of the operators, and the checks of their operand types.
 */
final class OperatorTypes {
    /**
     * The numeric types in the order a value widens: Integer, Long, Double, Decimal.
     */
    private static final List<TypeInfo> NUMERIC =
            ImmutableList.of(TypeInfos.INTEGER, TypeInfos.LONG, TypeInfos.DOUBLE, TypeInfos.DECIMAL);

    private OperatorTypes() {
    }

    static boolean is(TypeInfo type, TypeInfo expected) {
        // Null is never equivalent to anything, so every check below is false for a missing type.
        return type != null && TypeInfoEquivalence.isEquivalent(type, expected);
    }

    static boolean isNumeric(TypeInfo type) {
        // The rank is -1 for non-numeric types and for null.
        return rank(type) >= 0;
    }

    /**
     * Integer or Long.
     */
    static boolean isIntegral(TypeInfo type) {
        // Ranks 0 and 1 are Integer and Long, in the order of NUMERIC.
        return rank(type) == 0 || rank(type) == 1;
    }

    private static int rank(TypeInfo type) {
        for (int i = 0; i < NUMERIC.size(); i++) {
            if (is(type, NUMERIC.get(i))) {
                return i;
            }
        }
        return -1;
    }

    static TypeInfo wider(TypeInfo left, TypeInfo right) {
        int leftRank = rank(left);
        int rightRank = rank(right);
        // Integer with Double gives ranks 0 and 2, so the result is Double. The result is null
        // when either side is not numeric.
        return leftRank < 0 || rightRank < 0 ? null : NUMERIC.get(Math.max(leftRank, rightRank));
    }

    /**
     * The type of a binary expression; null when the operands do not allow the operator. String
     * concatenation, date and time arithmetic and Boolean bitwise operators are included.
     */
    static TypeInfo binary(BinaryOp op, TypeInfo left, TypeInfo right) {
        switch (op) {
            case ADDITION:
                // If either side is a String, the operator is concatenation, whatever the other
                // side is.
                if (is(left, TypeInfos.STRING) || is(right, TypeInfos.STRING)) {
                    return TypeInfos.STRING;
                }
                // fall through: dates and numbers add as they subtract
            case SUBTRACTION:
                // Date - Integer gives Date. The date must be on the left: Integer + Date falls
                // through to wider and gives null.
                if ((is(left, TypeInfos.DATE) || is(left, TypeInfos.DATE_TIME) || is(left, TypeInfos.TIME))
                        && isNumeric(right)) {
                    return left;
                }
                // fall through
            case MULTIPLICATION:
            case DIVISION:
                return wider(left, right);
            case AND:
            case OR:
            case XOR:
                // Boolean with Boolean stays Boolean. Any other operands must be integral.
                if (is(left, TypeInfos.BOOLEAN) && is(right, TypeInfos.BOOLEAN)) {
                    return TypeInfos.BOOLEAN;
                }
                // fall through: integral bitwise operators
            default:
                // Every other operator needs Integer or Long on both sides. Integer with Long
                // gives Long.
                return isIntegral(left) && isIntegral(right) ? wider(left, right) : null;
        }
    }
}
