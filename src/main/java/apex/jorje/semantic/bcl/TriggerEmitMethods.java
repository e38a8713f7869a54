package apex.jorje.semantic.bcl;

/**
 * Runtime methods the emitter calls. Emission is not done by this program; only the names are
 * carried.
 */
public final class TriggerEmitMethods {
    /**
     * Built once when the class loads; every caller shares this value.
     */
    public static final AsmMethod GET_TRIGGER_INSTANCE = AsmMethod.builder().setDefiningTypeName("Trigger")
            .setName("getTriggerInstance").build();

    private TriggerEmitMethods() {
    }
}
