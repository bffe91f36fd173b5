package lv.welsalix.pasazieruvilciens.custom;

/**
 * An emergency notice from the server: a title and its text.
 */
public class Message {

    private final String title;
    private final String text;

    public Message(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
