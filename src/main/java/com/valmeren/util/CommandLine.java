package com.valmeren.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

/**
 * This class implements a command line parser i.e. it retrieves 
 * command line arguments from a command line.
 * <br><br>
 * A class, capable of parsing the following command line e.g.:<br><br>
 * hello -windows -linux --solaris -f /my/file -xz /abc -n /def/ ghi<br><br>
 * setting up a CommandLine object is as easy as the following piece of code:
 * <pre><code>
 * CommandLine commandLine = new CommandLine(args, "wx", "xz", "fn");
 * </code></pre>
 * The 2nd argument (i.e. "wx") depicts the possible flags,
 * the 3rd one (i.e. "xz") specifies the flargs and
 * the last one (i.e. "fn") the possible args. See {@link ValidOptions#allowOption }
 * for more information about flags, flargs and args.
 * @see CommandLine#CommandLine(String[], String, String, String)
 */
public class CommandLine
{
	/**
	 * Holds the syntax switches used by parse(); the defaults are set in reset() and every setter
	 * changes only the next parse.
	 */
	public
	class OptionStyle
	{
		private boolean myIsClumpedAllowed;
		private boolean myIsClumpWithArgumentAllowed;
		private boolean myIsMixedAllowed;
		private boolean myIsSingleDashLongAllowed;
		private boolean myIsDoubleDashShortAllowed;       
		private boolean myIsOptionLikeArgumentAllowed;
		private boolean myIsSlashAllowed;
		
		OptionStyle ()
		{
			reset ();
		}
		
		/**
		 * Defaults: clumps with or without an argument, mixed options and parameters and
		 * single-dash long options are accepted; double-dash short options, slash prefixes and
		 * taking an option-like item as a required argument are not.
		 */
		public void reset ()
		{
			myIsClumpedAllowed = true;
			myIsClumpWithArgumentAllowed = true;
			myIsMixedAllowed = true;
			myIsSingleDashLongAllowed = true;
			myIsDoubleDashShortAllowed = false;
			myIsOptionLikeArgumentAllowed = false;
			myIsSlashAllowed = false;
		}

		/**
		 * Allows a single-dash argument to be a clump of short options
		 * (e.g. -abc for -a -b -c).
		 * @param b true, if clumps are allowed.
		 */
		public void allowClumped (boolean b)
		{
			this.myIsClumpedAllowed = b;
		}
		public boolean isClumpedAllowed ()
		{
			return this.myIsClumpedAllowed;
		}
		/**
		 * Allows a clump of short options to be given an argument
		 * (e.g. -abc=value). This argument will belong to the last option
		 * of the clump.
		 * @param b true, if clumps with arguments are allowed.
		 * @see #allowClumped(boolean)
		 */
		public void allowClumpWithArgument (boolean b)
		{
			this.myIsClumpWithArgumentAllowed = b;
		}
		public boolean isClumpWithArgumentAllowed ()
		{
			return this.myIsClumpWithArgumentAllowed;
		}
		/**
		 * Allows options and parameters to be mixed on the command line.
		 * When mixing is disallowed, an option that follows a parameter
		 * (e.g. 'app parameter1 -f') is a parse error.
		 * @param b true, if mixing options and parameters are allowed.
		 * @see #allowOptionLikeArgument(boolean)
		 */
		public void allowMixed (boolean b)
		{
			this.myIsMixedAllowed = b;
		}
		public boolean isMixedAllowed ()
		{
			return this.myIsMixedAllowed;
		}
		/**
		 * Allows optionlike arguments i.e. an option that requires an argument
		 * takes the next command line item as its argument, even when that item
		 * starts with '-' (or '/' if slash is allowed).
		 * <u>Note:</u> this flag affects only the arguments that
		 * follow an option.
		 * @see #isOptionLikeArgumentAllowed
		 * @param b true, if optionlike arguments after an option are allowed.
		 */
		public void allowOptionLikeArgument (boolean b)
		{
			this.myIsOptionLikeArgumentAllowed = b;
		}
		public boolean isOptionLikeArgumentAllowed ()
		{
			return this.myIsOptionLikeArgumentAllowed;
		}
		/**
		 * Allows slashes as option prefixes i.e. /option
		 */
		public void allowSlash (boolean b)
		{
			this.myIsSlashAllowed = b;
		}
		public boolean isSlashAllowed ()
		{
			return this.myIsSlashAllowed;
		}
		/**
		 * Single dash long options are allowed i.e. -windows
		 */
		public void allowSingleDashLong (boolean b)
		{
			this.myIsSingleDashLongAllowed = b;
		}
		public boolean isSingleDashLongAllowed ()
		{
			return this.myIsSingleDashLongAllowed;
		}
		/**
		 * Double dash short options are allowed i.e. --w
		 */
		public void allowDoubleDashShort (boolean b)
		{
			this.myIsDoubleDashShortAllowed = b;
		}
		public boolean isDoubleDashShortAllowed ()
		{
			return this.myIsDoubleDashShortAllowed;
		}
	}

	/**
	 * Keeps track of the options allowed on the command line and of
	 * whether they take an argument.
	 * Think of flags, flargs and args as:
	 * - flag = no argument
	 * - flarg = no or optional argument
	 * - arg = argument required
	 * <br><br>
	 * For example, the following code specifies a flag, a flarg and an arg:<br>
	 * <pre>
	 * instance.allowFlag("w");
	 * instance.allowFlarg("x");
	 * instance.allowArg("n");
	 * </pre>
	 * @see OptionStyle
	 * @see #allowFlag(String)
	 * @see #allowFlarg(String)
	 * @see #allowArg(String)
	 * @see #allow(Vector, Vector, Vector) 
	 */
	public static
	class ValidOptions
	{
		/**
		 * Both maps always hold the same keys; the Boolean in each says whether the option may
		 * take an argument and whether it may go without one.
		 */
		private Hashtable mayHaveAnArgMap;
		private Hashtable mayHaveNoArgMap;
		private boolean unknownMayHaveAnArg = false;
		private boolean unknownMayHaveNoArg = false;
		
		ValidOptions ()
		{
			reset ();
		}
		
		/**
		 * Allows an option and sets whether it may have an argument
		 * and whether it may go without one.
		 * @see #isOption(String)
		 * @see #split(String, boolean, boolean)
		 * @see #mayHaveAnArg(String)
		 * @see #mayHaveNoArg(String)
		 */
		public void allowOption (String option, boolean mayHaveAnArg, boolean mayHaveNoArg)
		{
			// Registering an option again overwrites both flags, so the last call for a name wins.
			mayHaveAnArgMap.put (option, new Boolean (mayHaveAnArg));
			mayHaveNoArgMap.put (option, new Boolean (mayHaveNoArg));
		}
		/**
		 * @see #allowOption(String, boolean, boolean)
		 */
		public void allowArg (String option) { allowOption (option, true, false); }
		public void allowFlag (String option) { allowOption (option, false, true); }
		public void allowFlarg (String option) { allowOption (option, true, true); }
		/**
		 * Allows all options, flargs and args as given.
		 * @param flagOptions all flags to be allowed.
		 * @param flargOptions all flargs to be allowed.
		 * @param argOptions all args to be allowed.
		 */
		public final void allow (Vector flagOptions, Vector flargOptions, Vector argOptions)
		{
			// The three arrays are index-aligned: flags take no argument, flargs take an optional
			// one and args require one.
			Vector[] optionsList = { flagOptions, flargOptions, argOptions };
			boolean[] mayHaveAnArgList = { false, true, true };
			boolean[] mayHaveNoArgList = { true, true, false };
			
			// Options are registered in the order flags, flargs, args, so a name that appears in
			// more than one Vector ends up with the kind of the later Vector.
			for (int i = 0; i < 3; i++)
			{
				boolean mayHaveAnArg = mayHaveAnArgList[i];
				boolean mayHaveNoArg = mayHaveNoArgList[i];
				
				Vector options = optionsList[i];
				for (Enumeration e = options.elements (); e.hasMoreElements (); )
				{
					String option = ((String)e.nextElement ());
					allowOption (option, mayHaveAnArg, mayHaveNoArg);
				}
			}
		}
		/**
		 * Allows all options, flargs and args <u>as specified,</u>
		 * disallowing all others.<br>
		 * This is the same as:<br>
		 * <pre>
		 * disallowAll();
		 * allow(flagOptions, flargOptions, argOptions);
		 * </pre>
		 * @param flagOptions all flags to be allowed.
		 * @param flargOptions all flargs to be allowed.
		 * @param argOptions all args to be allowed.
		 */
		public final void allowJust (Vector flagOptions, Vector flargOptions, Vector argOptions)
		{
			// Clearing first makes the given lists the only accepted options and also turns
			// unknown options off.
			disallowAll ();
		  allow (flagOptions, flargOptions, argOptions);
		}
		/**
		 * @see #allowUnknown(boolean, boolean)
		 */
		public void allowUnknown () { allowUnknown (true, true); }
		/**
		 * Allows options that have not been registered on the command line.
		 * Unknown options are accepted when at least one of the flags is true.
		 * @param mayHaveAnArg true if an unknown option may have an argument
		 * @param mayHaveNoArg true if an unknown option may go without an argument
		 */
		public void allowUnknown (boolean mayHaveAnArg, boolean mayHaveNoArg)
		{
			unknownMayHaveAnArg = mayHaveAnArg;
			unknownMayHaveNoArg = mayHaveNoArg;
		}
		
		public void disallow (String option)
		{
			// A disallowed option stays a key with both flags false, so isOption rejects it even
			// when unknown options are allowed.
			allowOption (option, false, false);
		}
		public void disallowAll ()
		{
			// Fresh tables are made rather than cleared, so a Hashtable handed out earlier is
			// never changed by this.
			mayHaveAnArgMap = new Hashtable ();
			mayHaveNoArgMap = new Hashtable ();
			disallowUnknown ();
		}
		public void disallowUnknown ()
		{
			allowUnknown (false, false);
		}
		
		/**
		 * This function will return true if an argument is allowed
		 * @param option the option to be queried
		 * @return true if the option is not registered or if the option may have an argument.
		 * @see #allowOption
		 */
		public boolean mayHaveAnArg (String option)
		{
			// An unregistered name counts as possibly taking an argument; parse only asks this for
			// names already accepted as options.
			return !this.mayHaveAnArgMap.containsKey (option) || ((Boolean)this.mayHaveAnArgMap.get (option)).booleanValue ();
		}
		public boolean mayHaveNoArg (String option)
		{
			// Same rule as mayHaveAnArg: an unregistered name may also go without an argument.
			return !this.mayHaveNoArgMap.containsKey (option) || ((Boolean)this.mayHaveNoArgMap.get (option)).booleanValue ();
		}

		public void reset ()
		{
			this.disallowAll ();
		}

		boolean isOption (String s)
		{
			boolean optionExists = this.mayHaveAnArgMap.containsKey (s);
			if (optionExists)
			{
				boolean mayHaveAnArg = ((Boolean)this.mayHaveAnArgMap.get (s)).booleanValue ();
				boolean mayHaveNoArg = ((Boolean)this.mayHaveNoArgMap.get (s)).booleanValue ();
				return mayHaveAnArg || mayHaveNoArg;
			}
			else if (isUnknownAllowed ())
				return true;
			else
				return false;
		}
		boolean isOption (String s, boolean shortAllowed, boolean longAllowed)
		{
			// Length decides the kind: one character or less is short, anything longer is long,
			// whatever the option was registered as.
			return this.isOption (s) && (s.length () <= 1 ? shortAllowed : longAllowed);
		}
		boolean isOptionClump (String s)
		{
			// it is regarded as an option clump when:
			// * it consists of more than one character
			// * every character is an option and every option, except the
			//   last one, may go without an argument
			boolean result;
			
			result = s.length () > 1;
			if (result)
			{
				char[] chars = s.toCharArray ();
				// For "abc" with a, b and c all registered, a and b must be able to go without an
				// argument while c may need one, since only the last option of a clump can receive
				// the argument.
				for (int i = 0; result && i < chars.length; i++)
				{
					String option = String.valueOf (chars[i]);
					result = this.isOption (option)
						&& (i == chars.length - 1 || this.mayHaveNoArg (option));
				}
			}
			
			return result;
		}
		/**
		 * Returns the length of the single registered option that s starts with, or 0 when none or
		 * more than one matches.
		 */
		int split (String s, boolean shortAllowed, boolean longAllowed)
		{
			// only known options are taken into account
			// (in contrast with isOption(String, boolean, boolean))

			Enumeration validOptions = this.mayHaveAnArgMap.keys ();

			int result = 0;

			for (Enumeration e = validOptions; e.hasMoreElements ();)
			{
				String validOption = ((String)e.nextElement ());

				if (validOption.length () <= 1 ? shortAllowed : longAllowed)
				{
					boolean startsWithValidOption = s.startsWith (validOption);
					if (startsWithValidOption)
					{
						// A prefix may be stripped only when it is the whole string or when the
						// option takes arguments, so the remainder can be its attached argument.
						boolean canStripOption = this.isOption (validOption)           // option is not disallowed
							&& (validOption.length () == s.length ()                     // valid option is the whole string
							|| this.mayHaveAnArg (validOption));                         // valid option may have arg

						if (canStripOption)
						{
							// For registered "f" and "file" and the input "filename", both match
							// if both take arguments, and the result drops to 0 as ambiguous.
							if (result == 0)
								result = validOption.length ();
							else
							{
								result = 0;
								break; // ambiguous: more than one valid option matches
							}
						}
					}
				}
			}
			return result;
		}

		private boolean isUnknownAllowed ()
		{
			return this.unknownMayHaveAnArg || this.unknownMayHaveNoArg;
		}
	}

	/**
	 * The ParseResult object holds the results of the parse after the
	 * CommandLine object's parse () method has been called: the options found
	 * together with their arguments, and the remaining parameters.
	 */
	public static
	class ParseResult
	{
		/**
		 * Built with new String so that its identity differs from any other empty string; it marks
		 * an occurrence that got no argument.
		 */
		public final static String NO_ARGUMENT = new String ("");
		private Hashtable myOptions;
		private Vector myParameters;
		private String myLastOption;
		
		ParseResult ()
		{
			reset ();
		}
		
		public String getOptionArgument (char option)
		{
			return getOptionArgument (String.valueOf (option));
		}
		public String getOptionArgument (Character option)
		{
			return getOptionArgument (option.toString ());
		}
		/**
		 * Returns an argument (or null) of an option.
		 * When there is more than one argument for an option
		 * the last argument will be returned (e.g. for args /file1 and /file2
		 * for option f "/file2" will be returned).
		 * @see #getOptionArguments
		 * @param option the option to be queried
		 * @return the last argument of this option, NO_ARGUMENT if it was given
		 * without an argument, or null if the option is not specified at all.
		 */
		public String getOptionArgument (String option)
		{
			String argument = null;
			// Each option keeps one Vector entry per occurrence, so the Vector is never empty
			// while the option is in the table.
			Vector arguments = (Vector)this.myOptions.get (option);
			if (arguments != null)
			{
				int s = arguments.size ();
				argument = (String)arguments.elementAt (s - 1);
			}
			return argument;
		}
		/**
		 * Returns the arguments of an option.
		 * @param option the option to check
		 * @return a clone of the Vector containing the arguments of the option.
		 * When the option did not occur on the parsed command line a
		 * NullPointerException is thrown. Use hasOption to make certain that such option exists.
		 * @see #hasOption
		 */
		public Vector getOptionArguments (String option)
		{
			// Dereferences the table value directly, so an absent option ends in a
			// NullPointerException.
			return (Vector)((Vector)myOptions.get (option)).clone ();
		}
		/**
		 * Returns all parsed options.
		 * @return a Hashtable clone whose keys represent the options occurring
		 * in the parsed command line.
		 * <u>Note:</u> a Vector containing the arguments of each found
		 * option can be gotten by simply using
		 * the get method on the Hashtable like:
		 * <pre>
		 *   for (Enumeration e = options.keys (); e.hasMoreElements (); )
		 *   {
		 *     Vector arguments = (Vector)options.get (e.nextElement ());
		 *   }
		 * </pre>
		 */
		public Hashtable getAllOptions ()
		{
			return (Hashtable)this.myOptions.clone ();
		}
		public Vector getParameters ()
		{
			return (Vector)this.myParameters.clone ();
		}
		/**
		 * @return true if the option was present on the command line.
		 * @see #getOptionArgument
		 */
		public boolean hasOption (char option)
		{
			return hasOption (String.valueOf (option));
		}
		public boolean hasOption (Character option)
		{
			return hasOption (option.toString ());
		}
		public boolean hasOption (String option)
		{
			return this.myOptions.containsKey (option);
		}
		/**
		 * Every occurrence adds a NO_ARGUMENT slot, which putArgument may overwrite later;
		 * repeated options therefore keep one slot per occurrence.
		 */
		void putOption (String optionName)
		{
			Vector optionArguments;
			if (this.myOptions.containsKey (optionName))
				optionArguments = (Vector)this.myOptions.get (optionName);
			else
			{
				optionArguments = new Vector ();
				this.myOptions.put (optionName, optionArguments);
			}
			
			optionArguments.addElement (this.NO_ARGUMENT);
			myLastOption = optionName;
		}
		void putArgument (String optionArgument)
		{
			// Needs putOption to have run first: it overwrites the newest slot of the last option
			// and fails when no option was put.
			Vector optionArguments = (Vector)this.myOptions.get (myLastOption);
			int lastArgPos = optionArguments.size () - 1;
			optionArguments.setElementAt (optionArgument, lastArgPos);
		}
		void putArgument (Enumeration optionArgumentList)
		{
			String currentLastOption = myLastOption;
			
			if (optionArgumentList.hasMoreElements ())
			{
				String optionArgument = (String)optionArgumentList.nextElement ();
				this.putArgument (optionArgument);
			
				while (optionArgumentList.hasMoreElements ())
				{
					this.putOption (currentLastOption);
					optionArgument = (String)optionArgumentList.nextElement ();
					this.putArgument (optionArgument);
				}
				// Cleared after use so a later putArgument without a new option fails instead of
				// overwriting this option.
				myLastOption = null;
			}
			else // empty expansion: drop the occurrence of the option just added
			{
				// The option slot was created before the argument was known, so an empty expansion
				// removes it and drops the option completely when that was its only occurrence.
				Vector optionArguments = (Vector)this.myOptions.get (myLastOption);
				int lastArgPos = optionArguments.size () - 1;
				optionArguments.removeElementAt (lastArgPos);
				if (optionArguments.size () == 0)
					this.myOptions.remove (myLastOption);
			}
		}
		/**
		 *@param param a parameter to be placed with the others
		 *@exception ParseException declared so that implementations may
		 * report errors.
		 */
		void putParameter (String param) throws ParseException
		{
			myParameters.addElement (param);
		}
		void putParameter (Enumeration params)
		{
			while (params.hasMoreElements ())
			{
				String param = (String)params.nextElement ();
				
				this.myParameters.addElement (param);
			}
		}
		void reset ()
		{
			this.myOptions = new Hashtable ();
			this.myParameters = new Vector ();
			this.myLastOption = null;
		}
	}

	/**
	 * Class ParseException is the exception thrown when parse () found error.
	 */
	public static
	class ParseException extends com.valmeren.util.InvalidCommandLineArgumentException {
		public ParseException () {}
		public ParseException (String s) { super (s); }
	}

	/**
	 * This class enumerates the expansion of a parameter.
	 * A parameter starting with the response file symbol ('@' by default) is
	 * replaced by the lines of the named file (with the symbol stripped from the
	 * file name); lines may be trimmed, empty lines may be skipped and lines may
	 * be expanded recursively. Any other parameter is returned unchanged.
	 */
	public static
	class ResponseFileExpander implements Enumeration
	{
		/**
		 * The whole expansion is read eagerly in the constructor, so file errors show up on
		 * construction and not during enumeration.
		 */
		private Vector myExpansionResult = new Vector ();
		private Enumeration myEnumeration = null;
		private boolean myExpandRecursively = false;
		private boolean myTrimLines = false;
		private boolean mySkipEmptyLines = false;
		private String myResponseFileSymbol = "@";

		/**
		 * @param param the parameter to expand
		 * @param expandRecursively whether recursive expansion should take place
		 * @param trimLines whether lines should be trimmed
		 * @param skipEmptyLines whether empty lines should be skipped
		 * @param responseFileSymbol string that determines how the response filenames start
		 * @throws FileNotFoundException when the response file cannot be found
		 * @throws IOException when the response file cannot be read
		 */
		public
		ResponseFileExpander (	String param,
														boolean expandRecursively,
	                          boolean trimLines,
	                          boolean skipEmptyLines,
	                          String responseFileSymbol
	                        ) throws FileNotFoundException, IOException
		{
			this.myExpandRecursively = expandRecursively;
			this.myTrimLines = trimLines;
			this.mySkipEmptyLines = skipEmptyLines;
			this.myResponseFileSymbol = responseFileSymbol;

			this.addParameter (param);

			this.myEnumeration = this.myExpansionResult.elements ();
		}
		public
		ResponseFileExpander (String param) throws FileNotFoundException, IOException
		{
			this (param, true, true, true, "@");
		}

		// Enumerator
		public boolean hasMoreElements () { return this.myEnumeration.hasMoreElements (); }
		// Enumerator
		public Object nextElement () throws NoSuchElementException { return this.myEnumeration.nextElement (); }

		private void addParameter (String param) throws FileNotFoundException, IOException
		{
			if (param.startsWith (this.myResponseFileSymbol))   // parameter refers to a response file
			{
				// "@args.txt" names the file "args.txt"; a relative name resolves against the
				// current directory.
				String fileName = param.substring (this.myResponseFileSymbol.length ());
				File f = new File (fileName);
				if (!f.isAbsolute ())
					f = new File (System.getProperty ("user.dir"), fileName);
				if (!f.isFile ())
					throw new FileNotFoundException ("response file \"" + fileName + "\" not found");
	
				BufferedReader br = new BufferedReader (new FileReader (f));
	
				while (true)
				{
					String nextParam = br.readLine ();
					if (nextParam == null)
						break;
	
					if (this.myTrimLines)
						nextParam = nextParam.trim ();
	
					// The empty check trims even when trimLines is off, so a line holding only
					// whitespace is also skipped.
					if (this.mySkipEmptyLines && nextParam.trim ().equals (""))
						continue;
	
					if (this.myExpandRecursively)
					{
						// Each line is expanded against the directory of its own response file, so
						// a nested "@other" inside it is found next to that file.
						String newDirectoryName = new File (f.getAbsolutePath ()).getParent ();
						String currentDirectoryName = System.getProperty ("user.dir");
						// The finally block puts user.dir back even when a nested file is missing,
						// so a failed expansion does not leave the process directory changed.
						try
						{
							// set user.dir to the directory of the response file
							Properties props = System.getProperties ();
							props.put ("user.dir", newDirectoryName);
							System.setProperties (props);
	
							// Nothing limits the depth, so a response file that names itself
							// recurses until the stack overflows.
							this.addParameter (nextParam);
						}
						finally
						{
							// restore user.dir
							Properties props = System.getProperties ();
							props.put ("user.dir", currentDirectoryName);
							System.setProperties (props);
						}
					}
					else
						this.myExpansionResult.addElement (nextParam);
				}       // while
			}
			else      // no response file, add param unchanged
				this.myExpansionResult.addElement (param);
		}
	}

	private
	final OptionStyle myOptionStyle = new OptionStyle ();
	private
	final ValidOptions myValidOptions = new ValidOptions ();
	private
	final ParseResult myParseResult = new ParseResult ();
  /**
   * Kept as a clone, so later changes to the caller's array do not reach parse().
   */
  private String[] myCommandLine;
  /**
   * Filled by a successful parse and set to null by a parse error; it is a copy of the parameters
   * at that moment.
   */
  public String[] params = null;

  /**
   * Constructs a CommandLine instance without a command line.
   * Set one with setCommandLine and call parse to parse it.
   * @see CommandLine#CommandLine(String[], Vector, Vector, Vector)
   */
  public CommandLine ()
  {
  	// With no command line, parse() fails until setCommandLine is given an array.
  	setCommandLine (null);
  }
  public CommandLine (String[] args)
  {
    this ();
  	setCommandLine (args);
  }
	/**
	 * Constructs an CommandLine instance and sets all parameters based on its arguments.
	 * @see CommandLine#CommandLine(String[], Vector, Vector, Vector)
	 */
  public
  CommandLine (	String[] args,
  							String[] flagOptions,
                String[] flargOptions,
                String[] argOptions
             ) throws ParseException
  {
    this (args, arrayOfStringToVector (flagOptions),
    	          arrayOfStringToVector (flargOptions),
    	          arrayOfStringToVector (argOptions));
  }
  /**
   * Creates a parser with only flags and flargs allowed.
   * Each character of flagOptions is regarded as a flag and each character
   * of flargOptions as a flarg.
   * @param args the command line
   * @param flagOptions the options to be regarded as flags
   * @param flargOptions the options to be regarded as flargs
   * @see CommandLine#CommandLine(String[], Vector, Vector, Vector)
   */
  public CommandLine (String[] args, String flagOptions, String flargOptions) throws ParseException
  {
    // An empty string registers no args, so this form only accepts flags and flargs.
    this (args, flagOptions, flargOptions, "");
  }
	/**
	 * Constructs an CommandLine instance == new CommandLine (args, shortFlagOptions + longFlagOptions,
	 * shortFlargOptions + longFlargOptions, new Vector()). No support for args.
	 * @see CommandLine#CommandLine(String[], Vector, Vector, Vector)
	 * @param args the args of the main-function.
	 * @param shortFlagOptions short options (characters) that should be regarded as flags
	 * @param shortFlargOptions short options (characters) that should be regarded as flargs
	 * @param longFlagOptions options as Strings that should be regarded as flags
	 * @param longFlargOptions options as Strings that should be regarded as flargs
	 */
  public CommandLine (String[] args, String shortFlagOptions, String shortFlargOptions,
                      String[] longFlagOptions, String[] longFlargOptions) throws ParseException
  {
    this (args, combineOptions (shortFlagOptions, longFlagOptions),  // put all short and long flags in a vector
                combineOptions (shortFlargOptions, longFlargOptions),// put all short and long flargs in a vector
          	    new Vector ());  // no args
  }
	/**
	 * Constructs an CommandLine instance and parses the command line.
	 * Each character of the option strings is an option, regarded as a flag
	 * (no argument), a flarg (optional argument) or an arg (argument required).
	 * For example:
	 *
	 * hello -windows -linux --solaris -f /my/file -xz /abc -n /def/ ghi
	 *
	 * @see CommandLine#CommandLine(String[], Vector, Vector, Vector)
	 * @param args the args of the main-function.
	 * @param flagOptions options to be regarded as flags.
	 * @param flargOptions options to be regarded as flargs.
	 * @param argOptions options to be regarded as args.
	 * @throws ParseException when the command line is illegal.
	 */
  public CommandLine (String[] args, String flagOptions, String flargOptions, String argOptions) throws ParseException
  {
    this (args, stringToVectorOfString (flagOptions),
    	          stringToVectorOfString (flargOptions),
    	          stringToVectorOfString (argOptions));
  }
	/**
	 * Creates a parser with only the given flags, flargs and args allowed
	 * and parses the command line. This is the same as:
	 * <pre>
	 * CommandLine cmdLine = new CommandLine (args);
	 * cmdLine.validOptions ().allowJust (flagOptions, flargOptions, argOptions);
	 * cmdLine.parse ();
	 * </pre>
	 * @see CommandLine
	 * @param args the args of the main-function.
	 * @param flagOptions all known flags (options that don't have arguments).
	 * @param flargOptions all known flargs (options that may have arguments).
	 * @param argOptions all known args (options that require arguments).
	 */
  public CommandLine (String[] args, Vector flagOptions, Vector flargOptions,
                                     Vector argOptions) throws ParseException
  {
  	// The command line is set before the options are registered, and parse runs last because it
  	// needs both.
  	setCommandLine (args);
  	validOptions ().allowJust (flagOptions, flargOptions, argOptions);
  	parse ();
  }
  private static
  Vector arrayOfStringToVector (String[] arr)
  {
    Vector vect = new Vector ();
    for (int i = 0; i < arr.length; i++)
    {
      vect.addElement (arr[i]);
    }
    return vect;
  }
  private static
  Vector stringToVectorOfString (String s)
  {
  	Vector v = new Vector ();
    for (int i = 0; i < s.length (); i++)
    {
    	// Each character becomes its own option, so "wx" gives the flags "w" and "x".
    	v.addElement (s.substring (i, i + 1));
    }
    return v;
  }
  private static
  String[] vectorOfStringToArray (Vector vect)
  {
  	int i = 0;
  	String[] arr = new String[vect.size ()];
	  for (Enumeration e = vect.elements (); e.hasMoreElements (); i++)
	  {
	  	Object obj = e.nextElement ();
	  	String str = (String)obj;
	  	arr[i] = str;
	  }
  	return arr;
  }
  private static
  Vector combineOptions (String shortOptions, String[] longOptions)
  {
	  Vector options = stringToVectorOfString (shortOptions);
	  for (int i = 0; i < longOptions.length; i++)
	  {
	  	String longOption = longOptions[i];
	  	options.addElement (longOption);
		}
		return options;
  }

  public OptionStyle optionStyle ()
  {
    return this.myOptionStyle;
  }
  public ValidOptions validOptions ()
  {
    return this.myValidOptions;
  }
  public ParseResult parseResult ()
  {
    return this.myParseResult;
  }

  /**
   * Function that sets the current command line.
   * @param args command line as array of arguments of the main-function.
   * @see CommandLine
   */
  public final void setCommandLine (String[] args)
  {
    try
    {
      if (args != null)
        args = args.clone ();
      this.myCommandLine = args;
    }
    catch (Throwable e)
    {
      // Passes any Throwable on unchanged and without wrapping, through the generic rethrow below.
      throw rethrow (e);
    }
  }

  public String[] getCommandLine ()
  {
    try
    {
      // Fails with a NullPointerException when no command line was set.
      return this.myCommandLine.clone ();
    }
    catch (Throwable e)
    {
      throw rethrow (e);
    }
  }
	/**
	 * Returns an argument (or null) of an option -- assuming the
	 * options of the command line have already been parsed.
	 * This is the same as:<br>
	 * <pre>
	 * parseResult ().getOptionArgument (option);
	 * </pre>
	 * @see ParseResult#getOptionArgument(String)
	 * @see CommandLine#parse()
	 * @param option the option to be retrieved
	 * @return null if the option does not occur on the parsed command line.
	 */
  public String getOption (Character option) { return getOption (option.toString ()); }
  public String getOption (String option) { return parseResult ().getOptionArgument (option); }
	/**
	 * Returns whether an option occurs on the parsed command line.
	 * @param option the option to check for
	 * @return true if the option is present otherwise false.
	 * @see CommandLine#parse ()
	 */
  public boolean hasOption (Character option) { return hasOption (option.toString ()); }
  public boolean hasOption (String option) { return parseResult ().hasOption (option); }
	/**
	 * Parses the command line set on this object.
	 * The results of the parse can be retrieved through parseResult ().
	 * @throws ParseException illegal syntax or arguments
	 * @see CommandLine#setCommandLine
	 * @see ParseResult
	 */
  public final void parse () throws ParseException
  {
    boolean multipleOptionClump; // more than one option in a single argument?
	  String lastOption = null;

    // Results from an earlier parse are dropped first, so each call starts empty.
    parseResult ().reset ();

	  String[] args = myCommandLine;
	  for (int i = 0; i < args.length; i++)
	  {
	    String arg = args[i];
	
	    // With option-like arguments allowed, a pending option that needs an argument takes the
	    // next item even when it starts with '-' or is "--".
	    if (lastOption != null && !validOptions ().mayHaveNoArg (lastOption) &&
	                              optionStyle ().isOptionLikeArgumentAllowed ())
	    {
	      // previous option requires an argument: take this item as it is
	      putArgument (arg);
	      lastOption = null;
	    }
	    else if (arg.equals ("--")) // end of options
	    {
	      // append all remaining items to the parameter list
	      for (i++; i < args.length; i++)
	      {
	        putParameter (args[i]);
	      }
	    }
	    else if (arg.length () > 1 && (arg.charAt (0) == '-' ||
	    										 	optionStyle ().isSlashAllowed () && arg.charAt (0) == '/'))
	    {
	      // A new option ends the previous one, so an option that needs an argument fails when it
	      // is followed straight by another option.
	      if (lastOption != null && !validOptions ().mayHaveNoArg (lastOption))
	        parseError ("option must have an argument", lastOption);

	      Vector parameters = parseResult ().getParameters ();
	      int noOfParameters = parameters.size ();
	
	      // Mixing is checked only when an option appears, so trailing parameters are always
	      // accepted.
	      if (!optionStyle ().isMixedAllowed () && noOfParameters > 0)
	      {
	        String lastParameter = (String)parameters.elementAt (noOfParameters - 1);
	        parseError ("parameter inbetween options not allowed", lastParameter);
	      }

	      boolean doubleDash;
	      String option;
	      if (arg.startsWith ("--"))
	      {
	        doubleDash = true;
	        option = arg.substring (2);
	      }
	      else
	      {
	        doubleDash = false;
	        option = arg.substring (1);
	      }
	      	
	      String argument = null;
	      // For "-f=/my/file" the option is "f" and the argument "/my/file"; the text after the
	      // first '=' is kept whole, so "-f=a=b" gives "a=b".
	      int equalsIndex = option.indexOf ('=');
	      if (equalsIndex != -1)
	      {
	        argument = option.substring (equalsIndex + 1);
	        if (argument.equals (""))
	          parseError ("nothing after '='", arg);
	        option = option.substring (0, equalsIndex);
	        if (option.equals (""))
	          parseError ("nothing before '='", arg);
	      }
	
	      // The placeholder is only used when argument is null, and the split branch then sets it.
	      int optionBegin = -9999;
	      boolean isSingle;
	      boolean shortAllowed = !doubleDash || optionStyle ().isDoubleDashShortAllowed ();
	      boolean longAllowed = doubleDash || optionStyle ().isSingleDashLongAllowed ();

	      // Without '=', split finds a known option at the start and the rest becomes its
	      // argument, e.g. registered arg "n" and "-n5" give n with "5".
	      if (argument == null)
	      {
	        optionBegin = validOptions ().split (option, shortAllowed, longAllowed);
	        isSingle = optionBegin != 0;
	      }
	      else
	      {
	        isSingle = validOptions ().isOption (option, shortAllowed, longAllowed);
	      }
	
	      // a clump consists of single dashed short options only
	      multipleOptionClump = !doubleDash &&
	      											optionStyle ().isClumpedAllowed () &&
	         			  					validOptions ().isOptionClump (option);

	      if (isSingle && multipleOptionClump)
	        parseError ("ambiguous option", arg);
	      else if (!isSingle && !multipleOptionClump)
	        parseError ("unknown option", arg);

	      if (!isSingle)  // clump: every character is an option
	      {
	        char[] options = option.toCharArray ();
	
	        for (int j = 0; j < options.length; j++)
	        {
	          // Every character of the clump is stored as an option; lastOption ends on the final
	          // one, which alone may take the argument.
	          lastOption = String.valueOf (options[j]);
	          parseResult ().putOption (lastOption);
	        }
	      }
	      else // an argument directly attached to the option is split off
	      {
	        // optionBegin is shorter than option only when split matched a prefix; that prefix
	        // option can take arguments, which split already checked.
	        if (argument == null && optionBegin < option.length ())
	        {
	          argument = option.substring (optionBegin);
	          option = option.substring (0, optionBegin);
	        }

	        lastOption = option;
	        parseResult ().putOption (lastOption);
	      }
	
	      if (argument != null)
	      {
	        // For a clump the argument is tested against its last option only.
	        if (multipleOptionClump && !optionStyle ().isClumpWithArgumentAllowed ())
	          parseError ("a clump of options may not have an argument", arg);
	        else if (!validOptions ().mayHaveAnArg (lastOption))
	          parseError ("option takes no argument", lastOption);
	        else
	        {
	          putArgument (argument);
	          // Clearing lastOption means an item after a given argument is a parameter, not a
	          // second argument.
	          lastOption = null;
	        }
	      }
	    }
	    else if (lastOption != null && validOptions ().mayHaveAnArg (lastOption))
	    { // may be regarded as an argument of the previous option
	      putArgument (arg);
	      lastOption = null;
	    }
	    else
	    { // regarded as a parameter
	      putParameter (arg);
	      lastOption = null;
	    }
	  }
	  // Checked after the loop because an option that needs an argument may be the last item.
	  if (lastOption != null && !validOptions ().mayHaveNoArg (lastOption))
	    parseError ("last option must have an argument", lastOption);

	  params = vectorOfStringToArray (parseResult ().getParameters ());
  }
	private
  void putArgument (String arg) throws ParseException
  {
    Enumeration arguments;
    
    arguments = expandResponseFile (arg);
    parseResult ().putArgument (arguments);
  }
  private
  void putParameter (String param) throws ParseException
  {
    parseResult ().putParameter (expandResponseFile (param));
  }
  private
  Enumeration expandResponseFile (String s) throws ParseException
  {
    // Stays null only when parseError has thrown, so callers never receive null.
    Enumeration result = null;
    try
    {
      // Response files are always expanded recursively with trimmed lines and empty lines skipped,
      // so any item starting with '@' names a file.
      result = new ResponseFileExpander (s, true, true, true, "@");
    }
    catch (FileNotFoundException e)
    {
      parseError ("file not found: " + e.getMessage (), s);
    }
    catch (IOException e)
    {
      parseError ("file could not be read: " + e.getMessage (), s);
    }
    return result;
  }
  private
  void parseError (String s, String param) throws ParseException
  {
    // A failed parse leaves no partial results: options, parameters and params are all cleared
    // before the exception.
    parseResult ().reset ();
    params = null;
    throw new ParseException (param + ": " + s);
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception leave the method without a throws clause; the
    // method never returns normally.
    throw (T) thrown;
  }
}
// CommandLine.java Ends Here
