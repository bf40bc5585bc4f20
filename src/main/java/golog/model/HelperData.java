/*
 * Holds one hint that a caller attaches to a node through its helper hints list: the api name and
 * type, mills, the response and the request arguments, all set and read through plain accessors.
 */
package golog.model;

/**
 * A hint that a caller attaches to a node, such as one remote call.
 */
public class HelperData {
    private String apiName;
    private String apiType;
    private Long mills;
    private Object response;
    private Object[] requests;

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public Long getMills() {
        return mills;
    }

    public void setMills(Long mills) {
        this.mills = mills;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public Object[] getRequests() {
        return requests;
    }

    public void setRequests(Object[] requests) {
        // The array is stored as given, so later changes to it show through getRequests.
        this.requests = requests;
    }
}
