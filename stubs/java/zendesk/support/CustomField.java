// Stand-in for a Zendesk ticket custom field (zendesk.support.CustomField).
package zendesk.support;

import java.io.Serializable;

public class CustomField implements Serializable {
    private final Long id;
    private final String value;

    public CustomField(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() { return id; }
    public String getValue() { return value; }
}
