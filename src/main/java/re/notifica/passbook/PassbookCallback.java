package re.notifica.passbook;

/**
 * Implemented by the fragment that hosts the front and back views of a pass, so those views can
 * report errors and ask to switch sides.
 */
public interface PassbookCallback {

    /**
     * The pass could not be shown.
     */
    void onError(Exception e);

    /**
     * Show the back fields of the pass.
     */
    void onBackViewRequested();

    /**
     * Show the front of the pass again.
     */
    void onFrontViewRequested();
}
