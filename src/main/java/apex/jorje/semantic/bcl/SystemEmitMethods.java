package apex.jorje.semantic.bcl;

/**
 * Runtime methods the emitter calls. Emission is not done by this program; only the names are
 * carried.
 */
public final class SystemEmitMethods {
    /**
     * Built once when the class loads and shared by every caller.
     */
    public static final AsmMethod CHECK_FINAL = AsmMethod.builder().setDefiningTypeName("System")
            .setName("checkFinal").build();

    private SystemEmitMethods() {
    }
}
