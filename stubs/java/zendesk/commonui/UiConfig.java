// Stand-in for the Zendesk SDK's screen configuration (zendesk.commonui.UiConfig); configs travel
// in intents, so they are Serializable.
package zendesk.commonui;

import java.io.Serializable;

public interface UiConfig extends Serializable {}
