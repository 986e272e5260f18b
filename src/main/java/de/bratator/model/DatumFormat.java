package de.bratator.model;

/**
 * Darstellung des Datumsformats
 *
 */
public class DatumFormat {

	private static String dateFormatRead = ""; //$NON-NLS-1$
	private static String dateFormatWrite = ""; //$NON-NLS-1$
	
	/**
	 * 
	 * @return read-Format beim Sortieren und für DataPicker
	 */
	public static String getDateFormatRead() {return dateFormatRead;}

	/**
	 * 
	 * @return write-Format bei Anzeige in TableView
	 */
	public static String getDateFormatWrite() {return dateFormatWrite;}
	
	/**
	 * 
	 * @param format Format
	 */
	public static void setDateFormat(String format) {
		
		switch (format) {

		case "DE": //$NON-NLS-1$
			
			// Read patterns accept a one- or two-digit day and month; write patterns always pad to
			// two digits.
			dateFormatRead = "d.M.yyyy"; //$NON-NLS-1$
			dateFormatWrite = "dd.MM.yyyy"; //$NON-NLS-1$
			
			break;
	
		case "EN": //$NON-NLS-1$

			dateFormatRead = "M/d/yyyy"; //$NON-NLS-1$
			dateFormatWrite = "MM/dd/yyyy"; //$NON-NLS-1$
		
			break;
			
		// Any other code falls back to the DE patterns; a null format throws NullPointerException
		// from the switch.
		default:
			
			dateFormatRead = "d.M.yyyy"; //$NON-NLS-1$
			dateFormatWrite = "dd.MM.yyyy"; //$NON-NLS-1$

			break;
		}
		
	}
	
}
