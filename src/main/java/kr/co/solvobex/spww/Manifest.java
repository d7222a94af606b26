/*
 * Holds the app-scoped C2D_MESSAGE permission name as a constant.
 */
package kr.co.solvobex.spww;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "kr.co.solvobex.spww.pilot.permission.C2D_MESSAGE";
  }
}
