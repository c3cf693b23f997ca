package com.core.cbx.imp.excel.field;

/**
 * Reads nothing: the column is left out (a system field that is not to be overridden, or a
 * helper column such as the HCL name beside an HCL node column). The row's entity stays as set.
 */
public class DummyFieldConverter extends AbstractFieldConverter {

	/**
	 * Left empty on purpose, so this column never changes the row's entity.
	 */
	@Override
	public void process() {
		// the column is not imported
	}
}
