package com.dratavel.lib.restapi;

/**
 * One family document or message from the docs list (Gson). docType 1 is a message;
 * docPath is the bare file name the server sends back as Content-Disposition.
 */
public class Doc {
    private long docId;
    private long familyId;
    private int studentId;
    private int docType;
    private String docTitle;
    private String docPath;
    private String docDate;
    private String studentName;
    private String dateLastView;

    public long getDocId() { return docId; }
    public long getFamilyId() { return familyId; }
    public int getStudentId() { return studentId; }
    public int getDocType() { return docType; }
    public String getDocTitle() { return docTitle; }
    public String getDocPath() { return docPath; }
    public String getDocDate() { return docDate; }
    public String getStudentName() { return studentName; }

    public String getDateLastView() { return dateLastView; }
    public void setDateLastView(String dateLastView) { this.dateLastView = dateLastView; }
}
