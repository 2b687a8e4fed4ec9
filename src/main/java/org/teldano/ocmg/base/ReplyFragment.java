package org.teldano.ocmg.base;

import java.util.LinkedList;
import java.util.List;

/** 
 * Class representing fragment of reply.
 * One or more ReplyFragment objects correspond to each ConfigurationObject
 * object, which is sent to the MainSM as a part of an object container:
 * <ul>
 * <li> One ReplyFragment object, when no reference list exists in the contained
 * ConfigurationObject.
 * <li> Same number of ReplyFragment objects as an object reference list, when
 * this make sense. For example, <code>sa::__parent__=oh_0;oh_1;oh_2</code>
 * for ObjectContainer consisting of two <code>sa</code> ConfigurationObjects
 * would result in 6 ReplyFragment objects.
 * <li> No ReplyFragment objects, when ConfigurationObject is contained in the
 * reference list or object list of some other object. For example, if plugin
 * <code>test_plugin_0</code> is defined for <code>acc11352_0</code>, then
 * no corresponding ReplyFragment objects are created.
 * </ul>
 */ 

public class ReplyFragment
{
    /** Operation successfully completed. */
    public static final int STATUS_OK = 0;
    /** Condition-Service-Response defined. */
    public static final int STATUS_CSR_DEFINED = 2;
    /** Condition-Service-Response enabled. */
    public static final int STATUS_CSR_ENABLED = 4;
    /** Condition-Service-Response disabled. */
    public static final int STATUS_CSR_DISABLED = 6;
    /** Condition-Service-Response deleted. */
    public static final int STATUS_CSR_DELETED = 8;
    /** Condition-Service-Response triggered. */
    public static final int STATUS_CSR_TRIGGERED = 10;
    /** Service request contains syntax error. */
    public static final int STATUS_SYNTAX_ERROR = 16;
    /** Service not available in MainSM. */
    public static final int STATUS_UNKNOWN_SERVICE = 18;
    /** Service available in MainSM, but not for tool category. */
    public static final int STATUS_UNSUPPORTED_SERVICE = 20;
    /** Service not supported in given ECP. */
    public static final int STATUS_UNKNOWN_ECP = 22;
    /** Referenced object not available in MainSM. */
    public static final int STATUS_UNKNOWN_OBJECT = 24;
    /** Object type mismatch. */
    public static final int STATUS_TYPE_MISMATCH = 26;
    /** Parameters erroneous or missing. */
    public static final int STATUS_PARAMETER_ERROR = 28;
    /** Operating system error (mostly access errors). */
    public static final int STATUS_OS_ERROR = 30;
    /** Insufficient permissions. */
    public static final int STATUS_NO_PERMISSION = 32;
    /** Insufficient memory. */
    public static final int STATUS_NO_MEMORY = 34;
    /** Service implementation is buggy. */
    public static final int STATUS_INTERNAL_ERROR = 36;

    /** List of IDs of objects being processed. */
    private String objList;
    
    /** Objects list as list of Token objects. */
    private LinkedList<Token> objects;

    /** Service execution status code. */
    private int status;
    
    /** String describing service execution outcome. */
    private String result;
    
    /** Result parsed as list of Object values. */
    private LinkedList<Object> tokens;

    /** Construct ReplyFragment object. */
    ReplyFragment(String objList, int status, String result)
    {
        // Both strings are parsed here, so objList and result must not be null.
        this.objList = objList;
        this.status = status;
        this.result = result;
        parseObjList();
        parseResult();
    }

    /** Get list of repository objects being processed. */
    public List<Token> getObjects()
    {
        return objects;
    }

    /** Get reply data list. 
     * Items may be either Integer, Double, String, or List objects. */
    public List<Object> getTokens()
    {
        return tokens;
    }

    /** Get service execution status. */
    public int getStatus()
    {
        return status;
    }

    /** Get object list. */
    public String getObjList()
    {
        return objList;
    }

    /** Get service execution output. */
    public String getResult()
    {
        return result;
    }

    /** Check service execution status code. */
    public void checkStatus() throws MonitorException
    {
        // The result text becomes the exception message and the status becomes its code.
        if (status != STATUS_OK)
            throw new MonitorException(result, status);
    }

    /** Parse object list into separate tokens. */
    private void parseObjList()
    {
        // Splits on every comma, so there is always at least one Token. "" gives one empty Token,
        // and "a,,b" gives "a", "", "b".
        objects = new LinkedList<Token>();
        int beg = 0;
        do
        {
            int end = objList.indexOf(",", beg);
            if (end >= 0)
            {
                objects.add(new Token(objList.substring(beg, end)));
                beg = end + 1;
            } else
            {
                objects.add(new Token(objList.substring(beg)));
                return;
            }
        } while (true);
    }

    /** Parse reply into tokens. */
    private void parseResult()
    {
        prepareLexer();
        tokens = new LinkedList<Object>();
        // getTokens returns null after a syntax or lexer error. An empty or all-blank result gives
        // an empty list.
        if (!parse(tokens, false) || lexerError)
            tokens = null;
    }
    
    /** Set if lexer error occurred. */
    private boolean lexerError;
    
    /** Position in result string. */
    private int lexerPos;
    
    /** Length of the result string. */
    private int lexerLength;
    
    /** Reset lexer state to the beginning of the result string. */
    private void prepareLexer()
    {
        lexerPos = 0;
        lexerLength = result.length();
        lexerError = false;
    }
    
    /**
     * Extract next token from result string. Possible values of returned
     * object are
     * <ul>
     * <li><code>null</code> in case of end of string.
     * <li> TokenSpecial.TOKEN_LPAR
     * <li> TokenSpecial.TOKEN_RPAR
     * <li> TokenSpecial.TOKEN_DELIM
     * <li> java.lang.Integer
     * <li> java.lang.Double
     * <li> java.lang.String
     * </ul>
     */
    private Object extractToken()
    {
        // Only the space character counts as whitespace; tabs do not.
        if (eatWhitespace())
            return null;
        switch (result.charAt(lexerPos))
        {
        case '[':
            lexerPos++;
            return TokenSpecial.TOKEN_LPAR;

        case ']':
            lexerPos++;
            return TokenSpecial.TOKEN_RPAR;

        case ',':
            lexerPos++;
            return TokenSpecial.TOKEN_DELIM;

        case '"':
            // A backslash keeps the next character literally, so a\"b yields a"b. An unterminated
            // string or a trailing backslash sets lexerError.
            String parg = "";
            for (lexerPos++; lexerPos < lexerLength && result.charAt(lexerPos) != '"'; lexerPos++)
            {
                if (result.charAt(lexerPos) == '\\' && ++lexerPos >= lexerLength)
                {
                    lexerError = true;
                    return null;
                }
                parg += result.charAt(lexerPos);
            }

            if (lexerPos >= lexerLength)
            {
                lexerError = true;
                return null;
            } else
            {
                lexerPos++;
                return parg;
            }
        }
        // A bare word is a run of LEXER_TOKEN characters, tried first as Integer, then as Double,
        // and otherwise kept as a Token. For example, "42" gives Integer, "1e3" gives Double
        // 1000.0, and "oh_0" gives Token. Any other character yields an empty Token without
        // advancing the position.
        String arg = "";
        for (; lexerPos < lexerLength &&
        		LEXER_TOKEN.indexOf(result.charAt(lexerPos)) >= 0; lexerPos++)
            arg = arg + result.charAt(lexerPos);

        try
        {
            return new Integer(Integer.parseInt(arg));
        } catch (NumberFormatException e)
        {
            try
            {
                return new Double(Double.parseDouble(arg));
            } catch (NumberFormatException ex)
            {
                return new Token(arg);
            }
        }
        
    }

    /** Move pointer lexerPos to first character which is not blank. */
    private boolean eatWhitespace()
    {
        for (; lexerPos < lexerLength && result.charAt(lexerPos) == ' '; lexerPos++);
        return lexerPos >= lexerLength;
    }

    /**
     * Recursive tokens parser.
     */
    private boolean parse(LinkedList<Object> tokens, boolean inList)
    {
        // Items are separated by commas, and '[' opens a nested list that must close with ']'. The
        // top level must end at end of input. "1,[a,2.5]" parses to [1, [a, 2.5]]. "[]" is
        // rejected because ']' appears where an item is expected. A trailing comma at the top
        // level is accepted.
        Object token;
        do
        {
            token = extractToken();
            if (token == null)
                return !inList;
            if (token.equals(TokenSpecial.TOKEN_LPAR))
            {
                LinkedList<Object> new_tokens = new LinkedList<Object>();
                tokens.addLast(new_tokens);
                if (!parse(new_tokens, true))
                    return false;
            } else
            if (token instanceof TokenSpecial)
                return false;
            else
                tokens.addLast(token);
            token = extractToken();
            if (token == null)
                return !inList;
            // A ']' at the top level fails the parse.
            if (token.equals(TokenSpecial.TOKEN_RPAR))
                return inList;
        } while (token.equals(TokenSpecial.TOKEN_DELIM));
        return false;
    }
    
    /** Set of characters to be recognized as a token in a reply string. */
    private static final String LEXER_TOKEN =
		"qwertyuiopasdfghjklzxcvbnm" + 
		"QWERTYUIOPASDFGHJKLZXCVBNM" +
		"1234567890" + "-_.~";
	
	/** Convert a java.lang.Integer or java.lang.Double value to double. */
    public static double convertToDouble(Object value)
    throws MonitorException
    {
        // An Integer is widened. Anything else, null included, goes to throwInvalidReply.
        if (value instanceof Double)
            return ((Double)value).doubleValue();
        if (value instanceof Integer)
            return ((Integer)value).intValue();
        else
        	MonitorException.throwInvalidReply();
        return 0.0;
    }
   
    
}
