// Stand-in for the SSO admin library's details of a person user.
package com.vmware.vim.sso.admin;

/**
 * Holds four person fields, fixed at construction and not checked.
 */
public class PersonDetails {

    private final String firstName;
    private final String lastName;
    private final String emailAddress;
    private final String description;

    public PersonDetails(String firstName, String lastName, String emailAddress, String description) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.description = description;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getDescription() {
        return description;
    }
}
