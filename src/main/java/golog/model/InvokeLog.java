/*
 * Holds the record of one outside call as plain properties: the type, api, service and
 * serviceClass texts, the response, the list of requests and the secondary flag. Setters neither
 * check nor copy, so every value, null included, is stored as given.
 */
package golog.model;

import java.util.List;

/**
 * One call to an outside api, made from a helper hint.
 */
public class InvokeLog extends BaseLogPO {
    private String type;
    private String api;
    private String service;
    private String serviceClass;
    private Object response;
    /**
     * Typed as a list of Object so requests of any type fit; setRequests keeps the caller's list
     * itself, so later changes to that list show here.
     */
    private List<Object> requests;
    private boolean secondary;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public List<Object> getRequests() {
        return requests;
    }

    public void setRequests(List<Object> requests) {
        this.requests = requests;
    }

    public boolean isSecondary() {
        return secondary;
    }

    public void setSecondary(boolean secondary) {
        this.secondary = secondary;
    }
}
