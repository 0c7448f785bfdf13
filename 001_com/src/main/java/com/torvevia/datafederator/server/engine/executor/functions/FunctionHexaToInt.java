/*
 * Implements the SQL function hexaToInt, which parses a hexadecimal string into an integer. The
 * argument text is copied into a buffer and given a 0x prefix after any leading minus sign. It is
 * then decoded with Long.decode and narrowed to int, and parse failures are rethrown as
 * LeSelectException with the original exception as cause.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

public class FunctionHexaToInt extends AbstractFunction
{
  /** Function name */
  public static final String NAME = "hexaToInt";
  /** Function description key */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_HEXATOINT";
  /** Function category */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

  public FunctionHexaToInt(int resultType, ExpressionNode[] args) throws LeSelectException
  {
    super(resultType, args);
  }

  public String getName()
  {
    return NAME;
  }

  public short getFunctionId()
  {
    return FunctionRepository.HEXA_TO_INT;
  }

  public void compute() throws LeSelectException
  {
	  if (computeArguments()) { return; }
	  // The buffer holds the argument's string form, and the digits may be in either case. For
	  // example, 1A becomes 0x1A, which decodes to 26, and -1A becomes -0x1A, which gives -26.
	  // Input that already starts with 0x ends up with a doubled prefix and fails to parse.
	  StringBuffer buf = new StringBuffer(argumentHolders[0].stringValue());
	  // Decoding as a long before the int cast keeps only the low 32 bits: FFFFFFFF decodes to
	  // 4294967295 and becomes -1, while anything beyond the long range fails the parse.
	  try
	  {
		  // Insert the hex prefix, after the sign for negative values.
		  if (buf.charAt(0) == '-')
			  buf.insert(1, "0x");
		  else
			  buf.insert(0, "0x");
		  ((IntHolder) result).value = (int)Long.decode(buf.toString()).longValue();
	  }
	  catch (NumberFormatException nfe)
	  {
		  // The message shows the buffer with the inserted prefix rather than the raw argument,
		  // and initCause keeps the NumberFormatException in the chain.
		  LeSelectException le = new LeSelectException("Could not convert into integer '" + buf + "'");
		  le.initCause(nfe);
		  throw le;
	  }
	}

  public static FunctionEntry getFunctionEntry()
  {
    return new FunctionEntry() {
      // type codes: 1 integer, 4 string
      private final Signature[] signatures = new Signature[] {
        new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.STRING })
      };

      public String getName()
      {
        return FunctionHexaToInt.NAME;
      }

      public String getDescription(Locale locale)
      {
        return FunctionDescriptionHelper.getDescription(FunctionHexaToInt.DESCRIPTION_KEY, locale);
      }

      public String getCategory(Locale locale)
      {
        return FunctionDescriptionHelper.getDescription(FunctionHexaToInt.CATEGORY.getFunctionCategoryKey(), locale);
      }

      public Signature[] getSignatures()
      {
        return signatures;
      }

      public ExpressionNode getInstance(int outputType, Collation outputCollation, ExpressionNode[] args, QueryContext context)
        throws LeSelectException
        {
        return new FunctionHexaToInt(outputType, args);
        }
    };
  }
}
