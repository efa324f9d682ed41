// Stand-in for the Zendesk help center screen (zendesk.support.guide.HelpCenterActivity): its
// builder makes help center configs and starts this activity with a list of configs in the intent.
// No help center service answers here, so the screen lists nothing.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zendesk.commonui.UiConfig;

public class HelpCenterActivity extends Activity {
    /** Intent extra: the ArrayList of UiConfig the activity was shown with. */
    public static final String EXTRA_CONFIGS = "zendesk.support.guide.UI_CONFIGS";

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private List<Long> categoryIds = Collections.emptyList();
        private List<Long> sectionIds = Collections.emptyList();
        private boolean contactUsButtonVisible = true;

        public Builder withArticlesForCategoryIds(List<Long> ids) { categoryIds = new ArrayList<>(ids); return this; }
        public Builder withArticlesForSectionIds(List<Long> ids) { sectionIds = new ArrayList<>(ids); return this; }
        public Builder withContactUsButtonVisible(boolean visible) { contactUsButtonVisible = visible; return this; }

        public UiConfig config() { return new Config(this); }

        public void show(Context context, List<UiConfig> configs) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            intent.putExtra(EXTRA_CONFIGS, new ArrayList<>(configs));
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static class Config implements UiConfig {
        private final ArrayList<Long> categoryIds;
        private final ArrayList<Long> sectionIds;
        private final boolean contactUsButtonVisible;

        Config(Builder builder) {
            categoryIds = new ArrayList<>(builder.categoryIds);
            sectionIds = new ArrayList<>(builder.sectionIds);
            contactUsButtonVisible = builder.contactUsButtonVisible;
        }

        public List<Long> getCategoryIds() { return categoryIds; }
        public List<Long> getSectionIds() { return sectionIds; }
        public boolean isContactUsButtonVisible() { return contactUsButtonVisible; }
    }
}
