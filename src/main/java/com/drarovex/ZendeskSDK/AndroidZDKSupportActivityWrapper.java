/*
 * Collects help-center and request-screen configurations over several calls, then shows the help
 * center with all of them. Each with… or showContactUsButton call appends one config to a shared
 * list. show passes the list and then starts an empty one, so the collected configs apply to a
 * single show.
 */
package com.drarovex.ZendeskSDK;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import zendesk.commonui.UiConfig;
import zendesk.support.CustomField;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;

public class AndroidZDKSupportActivityWrapper {

    /**
     * Kept in call order; calling the same setter twice adds two configs of that kind.
     */
    private List<UiConfig> configs = new ArrayList<>();

    public void withArticlesForCategoryIds(List<String> categories) {
        int size = categories.size();

        List<Long> categoryIds = new ArrayList<>();

        // Entries that do not parse as a long are skipped after printing a stack trace, e.g.
        // ["12","abc"] yields [12]; an empty or all-invalid list still adds a config, and a null
        // list throws.
        for(int i = 0; i < size; i++) {
            try {
                categoryIds.add(Long.valueOf(categories.get(i)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        configs.add(HelpCenterActivity.builder().withArticlesForCategoryIds(categoryIds).config());
    }

    public void withArticlesForSectionIds(List<String> sections) {
        int size = sections.size();

        List<Long> sectionIds = new ArrayList<>();

        // Parses in the same way as withArticlesForCategoryIds.
        for(int i = 0; i < size; i++) {
            try {
                sectionIds.add(Long.valueOf(sections.get(i)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        configs.add(HelpCenterActivity.builder().withArticlesForSectionIds(sectionIds).config());
    }

    public void showContactUsButton(boolean visible){
        configs.add(HelpCenterActivity.builder().withContactUsButtonVisible(visible).config());
    }

    public void withSubject(String subject) {
        configs.add(RequestActivity.builder().withRequestSubject(subject).config());
    }

    public void withTags(List<String> tags){
        configs.add(RequestActivity.builder().withTags(tags).config());
    }

    public void withCustomFields(List<CustomField> customFields){
        configs.add(RequestActivity.builder().withCustomFields(customFields).config());
    }

    public void show(Context context) {
        HelpCenterActivity.builder().show(context, configs);
        // The list is replaced rather than cleared, so the list handed to show is left unchanged.
        configs = new ArrayList<>();
    }
}
