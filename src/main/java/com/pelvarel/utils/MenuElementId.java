package com.pelvarel.utils;

/**
 * The id of an element of a head unit's menu: a type letter (s station, c custom station,
 * g group, f feed, e episode, b the root) and the element's id, with the list id after a dot when
 * there is one, e.g. "s12.3", "f456", "b".
 */
public class MenuElementId {
    public final char type;
    public final long id;
    public final long listId;

    public MenuElementId(String elementId) {
        this.type = elementId.charAt(0);
        String rest = elementId.substring(1);
        int dot = rest.indexOf('.');
        String idPart = dot < 0 ? rest : rest.substring(0, dot);
        String listPart = dot < 0 ? "" : rest.substring(dot + 1);
        this.id = idPart.isEmpty() ? 0L : Long.parseLong(idPart);
        this.listId = listPart.isEmpty() ? 0L : Long.parseLong(listPart);
    }

    public static String buildId(char type, long id, long listId) {
        return listId == 0L ? type + Long.toString(id) : type + Long.toString(id) + '.' + listId;
    }

    @Override
    public String toString() {
        return buildId(type, id, listId);
    }
}
