/*
 * Constants for the three download types. FULL, STANDARD and MANUALS are indices into TYPES, whose
 * labels the download form lists in array order, so the constants and the array must stay aligned.
 */
package es.altenor.utils;

public class DOWNLOADS {

	public static final String[] TYPES = {"Completa", "Estandar", "Manuales"};
	
	public static final int FULL = 0;
	public static final int STANDARD = 1;
	public static final int MANUALS = 2;
	
	public static final String[] STANDARD_DIRS = {"", "Serie32", "instalar", "Utilidades sistema"};
	public static final String[] STANDARD_DIRS_64 = {"", "cli_swt", "Serie64", "instalar", "Utilidades sistema"};
	
	public static final String[] MANUALS_DIRS = {"", "Manuales", "Serie32", "instalar"};
	public static final String[] MANUALS_DIRS_64 = {"", "cli_swt", "Manuales", "Serie64", "instalar"};
	
}
