/*
 * Drops nulls on every add and addAll overload, so elements inserted through these methods are
 * never null; other inherited mutators are unchanged.
 */
package fr.belmerix.gind.workflow.deduction.resources.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * An ArrayList that ignores the nulls given to add and addAll.
 */
public class NoNullList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(E e) {
        // Short-circuits, so a null returns false and leaves the list untouched.
        return e != null && super.add(e);
    }

    @Override
    public void add(int index, E e) {
        if (e != null) {
            super.add(index, e);
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // Filters into a new list first; an empty collection or one holding only nulls passes an
        // empty list and returns false.
        return super.addAll(c.stream().filter(Objects::nonNull).toList());
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return super.addAll(index, c.stream().filter(Objects::nonNull).toList());
    }
}
