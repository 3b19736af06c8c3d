// Stand-in for Jade's snownee.jade.api.IWailaPlugin: only the members this project calls.
package snownee.jade.api;

/** A mod's Jade plugin, named by its {@code jade} entrypoint. */
public interface IWailaPlugin {
    /** Registers what runs on the server. */
    void register(IWailaCommonRegistration registration);

    /** Registers what runs on the client. */
    void registerClient(IWailaClientRegistration registration);
}
