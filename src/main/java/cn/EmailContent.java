/*
 * Builds inline-styled HTML table fragments for mail bodies. makeTableHeader opens the table and
 * writes a translated header row but does not close the table, so callers append rows of
 * makeTableCell output and close it themselves.
 */
package cn;

public class EmailContent {

	public static String makeTableHeader(String[] headers, Translator translator){
		String html = "<table style='border-collapse: collapse;' >";
		html+="<tr style='font-family: sans-serif; color: white; font-size:.95em; background-color: #001426;'>";
		for(String header:headers){
			html+="<th style='border: 1px solid lightgrey; padding: 2px 8px;'>"+translator.getText(header)+"</th>";
		}
		html+="</tr>";
		return html;
	}
	public static String makeTableCell(String text, String extraStyle){
		if(extraStyle == null){
			extraStyle = "";
		}
		// text is inserted as given, so any markup in it is kept.
		return "<td style='border: 1px solid lightgrey; padding: 2px 5px; "+extraStyle+"'>"+ text + "</td>\n";
	}

}
