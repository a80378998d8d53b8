package com.cyteto.helios.llm;

/**
 * One turn of a plain chat history: a role and its text.
 */
public class Message {

    public enum Role {
        USER( "user" ), ASSISTANT( "assistant" );

        private final String value;

        Role( String value ) {
            this.value = value;
        }

        /** The role as the chat protocols name it: "user" or "assistant". */
        public String getValue() {
            return value;
        }
    }

    private final Role role;
    private final String content;

    public Message( Role role, String content ) {
        this.role = role;
        this.content = content != null ? content : "";
    }

    public static Message user( String content ) {
        return new Message( Role.USER, content );
    }

    public static Message assistant( String content ) {
        return new Message( Role.ASSISTANT, content );
    }

    public Role getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return role.getValue() + ": " + content;
    }
}
