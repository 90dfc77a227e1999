package net.calmelor.intercom.extensions;

/**
 * View ids of one entrance row in the widget or notification layouts: its open button, title,
 * address (content) and the row container (parent) that is shown or hidden.
 */
public class ItemIdsModel {
    private final int btn;
    private final int title;
    private final int content;
    private final int parent;

    public ItemIdsModel(int btn, int title, int content, int parent) {
        this.btn = btn;
        this.title = title;
        this.content = content;
        this.parent = parent;
    }

    public int getBtn() {
        return btn;
    }

    public int getTitle() {
        return title;
    }

    public int getContent() {
        return content;
    }

    public int getParent() {
        return parent;
    }
}
