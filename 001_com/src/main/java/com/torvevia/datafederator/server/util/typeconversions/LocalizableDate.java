/*
 * Wraps a date and renders it in DateFormat's MEDIUM date style. It uses the locale set through
 * setLocale, or the client default locale when none has been set.
 */
package com.torvevia.datafederator.server.util.typeconversions;

import com.torvevia.datafederator.common.i18n.Localizable;
import com.torvevia.datafederator.server.util.Constants;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalizableDate implements Localizable
{
   private Date date;
   private Locale locale;
   
   public LocalizableDate(Date date)
   {
      this.date = date;
      this.locale = null;
   }

   public final void setLocale(Locale locale)
   {
      this.locale = locale;
   }

   public final String getLocalizedMessage()
   {
      // A new DateFormat is built on every call, so the current locale is always applied and no
      // formatter instance is shared.
      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, (locale != null) ? locale : Constants.CLIENT_DEFAULT_LOCALE);
      return dateFormat.format(date);
   }
}
