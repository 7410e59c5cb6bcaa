package com.dratavel.lib.restapi;

import java.util.List;

/**
 * The docs login reply (codes 2, 3, 21, 28; Gson): the account's recovery e-mail, its ids,
 * year tags and documents.
 */
public class DetailsAndDocs {
    private String email;
    private long householdId;
    private int studentId;
    private List<String> yearTags;
    private List<Doc> docs;

    public String getEmail() { return email; }
    public long getHouseholdId() { return householdId; }
    public int getStudentId() { return studentId; }
    public List<String> getYearTags() { return yearTags; }
    public List<Doc> getDocs() { return docs; }
}
