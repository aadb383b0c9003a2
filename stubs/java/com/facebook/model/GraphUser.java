// Stand-in for Facebook SDK 3's GraphUser: a user's Graph API properties ("id", "first_name",
// "last_name", "email").
package com.facebook.model;

import java.util.Map;

public class GraphUser {
    private final Map<String, Object> properties;

    public GraphUser(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public String getFirstName() {
        return (String) properties.get("first_name");
    }

    public String getLastName() {
        return (String) properties.get("last_name");
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
