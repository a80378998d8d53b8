package com.cyteto.helios.coding.tools;

/** The user's answer to an approval question; a denial may carry what to do instead. */
public final class Approval {

    public static final Approval APPROVED = new Approval(true, null);

    private final boolean approved;
    private final String feedback;

    private Approval(boolean approved, String feedback) {
        this.approved = approved;
        this.feedback = feedback;
    }

    /** feedback is the user's instruction for the model, or null. */
    public static Approval denied(String feedback) {
        return new Approval(false, feedback);
    }

    public boolean isApproved() {
        return approved;
    }

    public String getFeedback() {
        return feedback;
    }
}
