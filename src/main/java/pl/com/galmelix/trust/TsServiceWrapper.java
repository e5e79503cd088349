package pl.com.galmelix.trust;

/**
 * A trust service as the task results report it.
 */
public class TsServiceWrapper extends ServiceState {

    public TsServiceWrapper() {
    }

    /**
     * Copies the service data, history flag included; a null argument throws NullPointerException.
     */
    public TsServiceWrapper(ServiceState state) {
        super(state);
    }
}
