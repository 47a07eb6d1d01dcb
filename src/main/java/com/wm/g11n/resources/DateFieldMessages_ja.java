/*
 * Japanese title and text for a date entry error; under MessageFormat, the doubled apostrophes
 * around {0} each print as one apostrophe.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class DateFieldMessages_ja extends ListResourceBundle
{
	protected Object[][] getContents()
	{
		return contents;
	}
	
	
	private static Object[][] contents = 	{
        {"date_parse_error",		       	"無効なエントリ: 日付を ''{0}'' 形式で入力してください。"},
        {"date_parse_error_title",		       	"[GBL.001.0145] 入力エラー"}
	};
}
