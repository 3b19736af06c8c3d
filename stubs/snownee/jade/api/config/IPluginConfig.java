// Stand-in for Jade's snownee.jade.api.config.IPluginConfig: the type this project is passed; it calls none of its members.
package snownee.jade.api.config;

/** The user's settings for the plugins' providers. */
public interface IPluginConfig {
}
