/*
 * Lists the two app modes, ENTRY and MAIN.
 */
package kr.co.solvobex.spww.main.util;

public enum AppMode {
    ENTRY, MAIN
}
