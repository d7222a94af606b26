/*
 * Tells whether a board article is being added or edited.
 */
package kr.co.solvobex.spww.main.util;

public enum BoardEditMode {
    ADD, EDIT
}
