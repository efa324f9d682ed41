// Stand-in for the Zendesk request screen (zendesk.support.request.RequestActivity): its builder
// makes request configs (subject, tags, custom fields) that are handed to the help center.
package zendesk.support.request;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zendesk.commonui.UiConfig;
import zendesk.support.CustomField;

public class RequestActivity extends Activity {
    public static Builder builder() { return new Builder(); }

    /**
     * Unlike the SDK's builder, this one has no show method, so it cannot open the request screen;
     * its configs only reach the screen through HelpCenterActivity's builder.
     */
    public static class Builder {
        private String requestSubject;
        private List<String> tags = Collections.emptyList();
        private List<CustomField> customFields = Collections.emptyList();

        public Builder withRequestSubject(String subject) { requestSubject = subject; return this; }
        public Builder withTags(List<String> tags) { this.tags = new ArrayList<>(tags); return this; }
        public Builder withCustomFields(List<CustomField> fields) { customFields = new ArrayList<>(fields); return this; }

        public UiConfig config() { return new Config(this); }
    }

    public static class Config implements UiConfig {
        private final String requestSubject;
        private final ArrayList<String> tags;
        private final ArrayList<CustomField> customFields;

        Config(Builder builder) {
            requestSubject = builder.requestSubject;
            tags = new ArrayList<>(builder.tags);
            customFields = new ArrayList<>(builder.customFields);
        }

        public String getRequestSubject() { return requestSubject; }
    }
}
