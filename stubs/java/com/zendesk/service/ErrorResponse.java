// Stand-in for the Zendesk SDK's failure report (com.zendesk.service.ErrorResponse).
package com.zendesk.service;

public interface ErrorResponse {
    String getReason();
}
