package apex.jorje.services.printers;

/**
 * State shared by the printers of one print call.
 */
public interface PrintContext {

    /**
     * Marks the printed query as aggregate when isAggregate is true; once set, the mark stays.
     */
    void checkAggregate(boolean isAggregate);

    /**
     * Whether an aggregate function or a GROUP BY was printed.
     */
    boolean isAggregate();
}
