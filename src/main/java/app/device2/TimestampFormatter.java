/*
 * Formats the current time as a 17-digit string: year, month, day, 24-hour hour, minute, second
 * and millisecond.
 */
package app.device2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/// 負責產生出與時間相關的String
public class TimestampFormatter
{
    private SimpleDateFormat dateFormat;

    public TimestampFormatter( )
    {
        // Digits only, so strings of equal length sort in time order.
        dateFormat = new SimpleDateFormat( "yyyyMMddHHmmssSSS", Locale.TRADITIONAL_CHINESE );
    }

    /// 取得現在時間的字串.
    public String timestamp( )
    {
        Date date = new Date( );
        String result = dateFormat.format( date );
        return result;
    }

}
