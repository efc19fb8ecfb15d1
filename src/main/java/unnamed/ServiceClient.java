/*
 * A Service that queries peers, requests URLs with path and proxy options, and holds a ChoiceItem
 * config.
 */
package unnamed;

public interface ServiceClient extends Service {
  public Object query(Object peer, String name);

  public Object request(Object service, String url, boolean relativePath, boolean useProxy);

  public void process(Object internet);

  public String getName();

  public ChoiceItem getConfig();

  public void setConfig(ChoiceItem config);
}
