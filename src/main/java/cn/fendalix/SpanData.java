package cn.fendalix;

/**
 * Text of one header cell that spans several columns of a row.
 */
public class SpanData {
	/** Cell text. */
	public final String text;
	/** Number of columns the cell covers. */
	public final int columnSpan;

	/**
	 * Both values are stored as given, and nothing checks that the span is positive.
	 */
	public SpanData(String text, int columnSpan) {
		this.text = text;
		this.columnSpan = columnSpan;
	}
}
