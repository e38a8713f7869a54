package apex.jorje.services.printers;

public final class PrintContexts {

    private PrintContexts() {
    }

    /**
     * A fresh context with no mark set; use one per print call.
     */
    public static PrintContext empty() {
        return new StandardPrintContext();
    }

    private static final class StandardPrintContext implements PrintContext {

        /**
         * False at the start of each print call.
         */
        private boolean aggregate;

        @Override
        public void checkAggregate(boolean isAggregate) {
            // The |= makes a later false never clear an earlier true.
            aggregate |= isAggregate;
        }

        @Override
        public boolean isAggregate() {
            return aggregate;
        }
    }
}
