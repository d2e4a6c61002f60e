package com.valmeren.util.expression;

import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The evaluation behind {@link Engine}: condition expressions over the elements of a NOM node, and
 * rule sets made of such conditions.
 * <p>
 * An expression compares values with <code>= == != &lt;&gt; &lt; &lt;= &gt; &gt;=</code> and joins
 * conditions with <code>and</code>/<code>&amp;&amp;</code>, <code>or</code>/<code>||</code> and
 * <code>not</code>/<code>!</code>, with parentheses. A value is a quoted string ('..' or ".."), a
 * number, <code>true</code>/<code>false</code>, or a path of element names (<code>order/amount</code>,
 * optionally ending in <code>@attribute</code>) whose value is the text of the first such element
 * anywhere below the evaluated node. Two values that both read as numbers compare as numbers, others
 * as text. A lone value is true when it is present and not empty, "false" or 0.
 * <p>
 * A rule set is an element whose <code>rule</code> children each hold a <code>condition</code>
 * expression, optional <code>precondition</code> expressions and <code>action</code> elements.
 * Results are 1 for true (or success), 0 for false and -1 for an error, which is then described by an
 * <code>error</code> element (with <code>expression</code> and <code>message</code>) added to the error
 * node.
 */
class Evaluator
{
    /**
     * Result codes of the int-returning methods, except tokenize, which returns a token count.
     */
    static final int TRUE = 1;
    static final int FALSE = 0;
    static final int ERROR = -1;

    /** A failure in an expression. */
    static class ExpressionException extends Exception
    {
        ExpressionException(String message)
        {
            super(message);
        }
    }

    // ------------------------------------------------------------------ tokens

    static List<String> tokenize(String expression) throws ExpressionException
    {
        List<String> tokens = new ArrayList<>();
        if (expression == null)
        {
            throw new ExpressionException("No expression given");
        }
        int i = 0;
        int length = expression.length();
        while (i < length)
        {
            char c = expression.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '\'' || c == '"')
            {
                // There are no escapes: a string ends at the next quote of the same kind, so 'say
                // "hi"' is one token. The quotes stay on the token so that value can tell a string
                // from a path.
                int end = expression.indexOf(c, i + 1);
                if (end < 0)
                {
                    throw new ExpressionException("Unterminated string at position " + i);
                }
                tokens.add(expression.substring(i, end + 1));
                i = end + 1;
            }
            else if ("()".indexOf(c) >= 0)
            {
                tokens.add(String.valueOf(c));
                i++;
            }
            else if ("=!<>&|".indexOf(c) >= 0)
            {
                // Two-character operators are tried first, so "<=" is not read as "<" and "=". At
                // the last character two is empty and the single character is used. A lone & or |
                // has no meaning and fails.
                String two = i + 1 < length ? expression.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=")
                        || two.equals(">=") || two.equals("&&") || two.equals("||"))
                {
                    tokens.add(two);
                    i += 2;
                }
                else if (c == '&' || c == '|')
                {
                    throw new ExpressionException("Unknown operator '" + c + "' at position " + i);
                }
                else
                {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
            else
            {
                // A word ends at whitespace, a bracket, an operator or a quote, so "a<=b" gives
                // three tokens. '/', '@', '.' and '-' stay inside, which keeps
                // order/amount@currency and -1.5 whole.
                int start = i;
                while (i < length && !Character.isWhitespace(expression.charAt(i))
                        && "()=!<>&|'\"".indexOf(expression.charAt(i)) < 0)
                {
                    i++;
                }
                tokens.add(expression.substring(start, i));
            }
        }
        return tokens;
    }

    // ------------------------------------------------------------------ expressions

    private static final Set<String> COMPARISONS = new HashSet<>(Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">="));

    private final List<String> tokens;
    private final int context;
    private int position;

    private Evaluator(String expression, int context) throws ExpressionException
    {
        this.tokens = tokenize(expression);
        this.context = context;
    }

    /** Evaluates the expression against the node; true or false, or an exception. */
    static boolean evaluate(String expression, int context) throws ExpressionException
    {
        Evaluator evaluator = new Evaluator(expression, context);
        // An expression of only whitespace also gives no tokens.
        if (evaluator.tokens.isEmpty())
        {
            throw new ExpressionException("Empty expression");
        }
        boolean result = evaluator.or();
        // Tokens left after a complete parse fail: "a b" stops after a.
        if (evaluator.position < evaluator.tokens.size())
        {
            throw new ExpressionException("Unexpected '" + evaluator.tokens.get(evaluator.position) + "'");
        }
        return result;
    }

    private String peek()
    {
        return position < tokens.size() ? tokens.get(position) : null;
    }

    private String next() throws ExpressionException
    {
        if (position >= tokens.size())
        {
            throw new ExpressionException("Unexpected end of expression");
        }
        return tokens.get(position++);
    }

    /**
     * Precedence from low to high is or, and, not, comparison. "not a = b" means not (a = b), and
     * "a or b and c" means a or (b and c).
     */
    private boolean or() throws ExpressionException
    {
        boolean result = and();
        while ("or".equalsIgnoreCase(peek()) || "||".equals(peek()))
        {
            position++;
            // Uses | rather than || so the right operand is always parsed. Skipping it would leave
            // its tokens unread, and the parse would then fail on them.
            result = and() | result;
        }
        return result;
    }

    private boolean and() throws ExpressionException
    {
        boolean result = not();
        while ("and".equalsIgnoreCase(peek()) || "&&".equals(peek()))
        {
            position++;
            // Uses & rather than && for the same reason: the right operand's tokens must always be
            // consumed.
            result = not() & result;
        }
        return result;
    }

    private boolean not() throws ExpressionException
    {
        if ("not".equalsIgnoreCase(peek()) || "!".equals(peek()))
        {
            position++;
            return !not();
        }
        return comparison();
    }

    private boolean comparison() throws ExpressionException
    {
        if ("(".equals(peek()))
        {
            position++;
            boolean result = or();
            if (!")".equals(next()))
            {
                throw new ExpressionException("Missing ')'");
            }
            return result;
        }
        String left = value();
        String operator = peek();
        if (!COMPARISONS.contains(operator))
        {
            // A value with no comparison after it stands alone as a condition.
            return isTrue(left);
        }
        position++;
        // "<>" means the same as "!=".
        int order = compare(left, value());
        switch (operator)
        {
            case "=":
            case "==":
                return order == 0;
            case "!=":
            case "<>":
                return order != 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            case ">":
                return order > 0;
            default:
                return order >= 0;
        }
    }

    /** The value of the next operand: text, or null for a path that is not there. */
    private String value() throws ExpressionException
    {
        String token = next();
        char first = token.charAt(0);
        if (first == '\'' || first == '"')
        {
            // The quotes are dropped, so '' gives the empty string.
            return token.substring(1, token.length() - 1);
        }
        if ("()=!<>&|".indexOf(first) >= 0 || "and".equalsIgnoreCase(token) || "or".equalsIgnoreCase(token)
                || "not".equalsIgnoreCase(token))
        {
            throw new ExpressionException("Value expected instead of '" + token + "'");
        }
        // true and false match case-sensitively, so TRUE is looked up as a path. Numbers keep
        // their text, such as 1.50, and compare as numbers later.
        if (token.equals("true") || token.equals("false") || number(token) != null)
        {
            return token;
        }
        return pathValue(token);
    }

    private String pathValue(String path) throws ExpressionException
    {
        String attribute = null;
        int at = path.indexOf('@');
        if (at >= 0)
        {
            // "order/amount@currency" searches "?<order><amount>" and returns the currency
            // attribute of the first match.
            attribute = path.substring(at + 1);
            path = path.substring(0, at);
        }
        StringBuffer find = new StringBuffer("?");
        for (String name : path.split("/"))
        {
            // Leading, trailing and doubled slashes are skipped.
            if (name.length() == 0)
            {
                continue;
            }
            find.append('<').append(name).append('>');
        }
        // A path of only "@name" or "/" names the context node itself. A node of 0 means no match.
        int node = find.length() == 1 ? context : Find.firstMatch(context, find.toString());
        if (node == 0)
        {
            return null;
        }
        if (attribute != null)
        {
            if (attribute.length() == 0)
            {
                // Reached only once the element was found; a missing element gives null before
                // this check.
                throw new ExpressionException("Attribute name missing in '" + path + "@'");
            }
            return Node.getAttribute(node, attribute);
        }
        return Node.getDataWithDefault(node, "");
    }

    private static Double number(String text)
    {
        try
        {
            // Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity", and trim
            // allows surrounding whitespace, so these count as numbers.
            return Double.valueOf(text.trim());
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private static int compare(String left, String right)
    {
        if (left == null || right == null)
        {
            // A missing path orders before any value and equals only another missing path, so
            // missing != 'x' is true and missing = '' is false.
            return (left == right) ? 0 : (left == null ? -1 : 1);
        }
        Double l = number(left);
        Double r = number(right);
        if (l != null && r != null)
        {
            // Numeric when both sides parse: "10" > "9" and "1.0" = "1". Otherwise text order
            // applies, where "10" < "9".
            return l.compareTo(r);
        }
        return left.compareTo(right);
    }

    private static boolean isTrue(String value)
    {
        if (value == null || value.length() == 0 || value.equals("false"))
        {
            return false;
        }
        Double n = number(value);
        // "0" and "0.0" are false. Any other text, such as "no" or "FALSE", is true.
        return n == null || n.doubleValue() != 0;
    }

    // ------------------------------------------------------------------ results

    /** Evaluates the expression, reporting a failure in the error node. */
    static int evaluate(String expression, int context, int error)
    {
        try
        {
            return evaluate(expression, context) ? TRUE : FALSE;
        }
        catch (ExpressionException e)
        {
            reportError(error, expression, e.getMessage());
            return ERROR;
        }
    }

    /**
     * Appends the tokens to the vector and returns their count, or returns ERROR with the vector
     * unchanged.
     */
    static int tokenize(String expression, Vector tokens, int error)
    {
        try
        {
            List<String> list = tokenize(expression);
            tokens.addAll(list);
            return list.size();
        }
        catch (ExpressionException e)
        {
            reportError(error, expression, e.getMessage());
            return ERROR;
        }
    }

    static void reportError(int error, String expression, String message)
    {
        // An error node of 0 turns reporting off.
        if (error != 0)
        {
            int errorNode = Node.createElement("error", error);
            Node.createTextElement("expression", expression == null ? "" : expression, errorNode);
            Node.createTextElement("message", message, errorNode);
        }
    }

    // ------------------------------------------------------------------ rule sets

    /**
     * Evaluates each rule of the rule set against the condition node. Without a context every rule is
     * fired and its actions are not run; with one, the context decides which rules fire, handles the
     * actions of the rules whose condition holds, hears of each precondition and receives the status.
     * A <code>rule</code> element with the rule's name and result is added to the status node for
     * each rule fired. Returns 1, or -1 when an expression failed.
     */
    static int evaluateRules(int condition, int ruleset, int statusNode, int errorNode, RulesetContext context)
    {
        // A false rule leaves the result at 1; only an error lowers it, and every rule is still
        // evaluated.
        int result = TRUE;
        int[] rules = Find.match(ruleset, "<><rule>");
        for (int i = 0; i < rules.length; i++)
        {
            int rule = rules[i];
            if (context != null && context.fireRule(rule, condition) == 0)
            {
                continue;
            }
            String ruleResult = "true";
            int[] preconditions = Find.match(rule, "<><precondition>");
            // Stops at the first precondition that is not true.
            for (int j = 0; j < preconditions.length && ruleResult.equals("true"); j++)
            {
                int outcome = evaluate(Node.getDataWithDefault(preconditions[j], ""), condition, errorNode);
                ruleResult = outcome == TRUE ? "true" : (outcome == FALSE ? "false" : "error");
                if (context != null)
                {
                    // The precondition result sits under the status node only for the context call
                    // and is then deleted, so it never stays in the status. A processPrecondition
                    // result of 0 makes the rule false.
                    int preconditionResult = Node.createTextElement("precondition", ruleResult, statusNode);
                    int processed = context.processPrecondition(condition, preconditionResult, errorNode);
                    Node.delete(preconditionResult);
                    if (processed == 0)
                    {
                        ruleResult = "false";
                    }
                }
            }
            if (ruleResult.equals("true"))
            {
                // Evaluated only when every precondition held. A rule without a condition gives an
                // empty expression, which counts as an error.
                int outcome = evaluate(Find.firstDataWithDefault(rule, "<><condition>", ""), condition, errorNode);
                ruleResult = outcome == TRUE ? "true" : (outcome == FALSE ? "false" : "error");
            }
            if (ruleResult.equals("true") && context != null)
            {
                int[] actions = Find.match(rule, "<><action>");
                for (int j = 0; j < actions.length; j++)
                {
                    // The first failed action stops the rule's remaining actions and marks the
                    // rule as an error.
                    if (context.handleAction(actions[j], condition, errorNode) == 0)
                    {
                        ruleResult = "error";
                        break;
                    }
                }
            }
            if (ruleResult.equals("error"))
            {
                result = ERROR;
            }
            if (statusNode != 0)
            {
                int status = Node.createElement("rule", statusNode);
                // A rule without a name attribute is listed with an empty name.
                Node.setAttribute(status, "name", Node.getAttribute(rule, "name", ""));
                Node.setAttribute(status, "result", ruleResult);
            }
        }
        if (context != null)
        {
            // Called once after all rules, even when no rule fired or the status node is 0.
            context.publishStatus(statusNode, condition, errorNode);
        }
        return result;
    }
}
