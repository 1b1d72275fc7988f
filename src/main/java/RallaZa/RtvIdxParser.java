/*
 * Turns a query string into search results held in numbered result slots of an RtvIndex. It reads
 * the string one character at a time and uses spaces, double quotes, '=' and parentheses to cut it
 * into terms and operator words. ScanExpression pushes terms onto one stack and operators onto
 * another, and calls DoRules to fold them whenever the next operator or a closing parenthesis
 * allows. CheckRules inspects the top operator to choose which fold applies, and each fold runs
 * searches or bitwise combinations on the index, then pushes back the slot number holding its
 * result. Slot numbers come from nNextIdxId, which cycles through 0 to 49, and failures set an
 * error code on rtIndex.pRetrieve and yield -1.
 */
package RallaZa;

import WelroRel.ClsUtils;
import WelroRel.PubTools;

import java.util.Stack;

/**
 * To parse and evaluate the Boolean or Proximity expression against the indexed database.
 * If the query expression is evaluated successfully, an index number will be returned,
 * and the result recorded in the index.
 *
 */
public class RtvIdxParser {

    /**
     * Each entry is either a query term as typed or a result slot number written with a leading
     * space, such as " 3"; every step tells the two kinds apart only by whether the first
     * character is a space.
     */
    private Stack<String> stackOperand;
    /**
     * Holds upper-cased operator words, the index's default operator string, and "(" markers that
     * fence off a parenthesised group until its closing parenthesis is folded.
     */
    private Stack<String> stackOperator;
    /**
     * Prefix handed to the index with each term search; text before an '=' replaces it, and since
     * ScanExpression never resets it, a prefix set by one expression still applies to the next
     * call.
     */
    private String szDefaultPrefix;
    private RtvIndex rtIndex;
    /**
     * Next free result slot, reset to 0 at the start of each scan and advanced modulo 50 so that
     * 49 wraps to 0; its final value is what a successful scan returns.
     */
    private int nNextIdxId;

    /****************************************************************************
     * @param rtIndex
     *            the index we're working on.
     ***************************************************************************/
    RtvIdxParser(RtvIndex rtIndex) {
        // The stacks are created once here and only cleared by InitStack at each scan, so scans
        // running at the same time on one parser would share them.
        stackOperand = new Stack<>();
        stackOperator = new Stack<>();
        this.rtIndex = rtIndex;
        // Term searches use this prefix until an '=' in the expression or SetDefaultPrefix
        // replaces it.
        szDefaultPrefix = "001";
    }

    /****************************************************************************
     * To parse and evaluate the Boolean or Proximity expression against the
     * RTV database. If the query expression is evaluated successfully, an index
     * number will be returned, and the result recorded in the index.
     *
     * @param charExpression to express the query.
     *
     * @return the index number where the results are logged. However, if the
     *         index equals 0 means the input query is a boolean expression and
     *         no result was found on the database. If the result is -1, it means
     *         there is something wrong with the input expression.
     ***************************************************************************/
    public int ScanExpression(char[] charExpression) {
        int nLen = charExpression.length;
        // The current token runs from nStart up to but not including nPos; each delimiter cuts it
        // there and moves nStart just past the delimiter.
        int nStart = 0, nPos = 0;
        boolean bWaitOperand = false;  // whether the last token was an operand
        int nLeftPres = 0;          // number of left parentheses
        // Holds 0 outside a quoted phrase and 1 inside one; while it is 1, '=', parentheses and
        // spaces are ordinary characters of the phrase.
        int nQuot = 0;              // whether inside quotation marks

        // An empty array goes to the final else and returns -1 without setting an error code.
        if (nLen > 0) {
            nNextIdxId = 0;
            InitStack();
            try{

                // Characters other than the five handled cases simply extend the current token.
                while (nPos < nLen) {
                    switch (charExpression[nPos]) {
                        // The opening quote starts a phrase just after itself; the closing quote
                        // pushes everything between the quotes, spaces included, as one operand,
                        // and an empty pair gives an empty operand whose later first-character
                        // check can throw the caught StringIndexOutOfBoundsException.
                        case '"':
                            if (nQuot == 0) {
                                nQuot = 1;
                                nStart = nPos + 1;
                            }
                            else {
                                String phrase = new String(charExpression,
                                        nStart, nPos - nStart);
                                nStart = nPos + 1;
                                // Two operands in a row are joined by the default operator; unlike
                                // the space case, no fold runs first.
                                if (bWaitOperand)
                                    stackOperator.push(rtIndex.szDefaultOperator);
                                else
                                    bWaitOperand = true;
                                stackOperand.push(phrase);
                                nQuot = 0;
                            }
                            break;
                        // The text just before '=' becomes the new prefix; in "cat title=dog" the
                        // pending term "cat" is first searched with the old prefix into slot 0 and
                        // replaced by " 0", then "title" becomes the prefix used for "dog".
                        case '=':
                            if (nQuot == 0) {
                                if (nStart != nPos) {
                                    if (!stackOperand.empty()) {
                                        String operand = stackOperand.pop();
                                        if (operand.charAt(0) != ' ') {
                                            // A raw term is resolved now because, once
                                            // szDefaultPrefix changes below, it would otherwise be
                                            // searched with the new prefix.
                                            if (rtIndex.SearchSingleIndex(
                                                    szDefaultPrefix, operand, nNextIdxId)) {
                                                stackOperand.push(" " + String.valueOf(nNextIdxId));
                                                nNextIdxId = (nNextIdxId + 1) % 50;
                                            }
                                            else
                                                return -1;
                                        }
                                        else
                                            stackOperand.push(operand);
                                        // When operands outnumber operators, the default operator
                                        // is pushed so the resolved term is joined to the term
                                        // that follows the '='.
                                        if (stackOperator.size() < stackOperand.size())
                                            stackOperator.push(rtIndex.szDefaultOperator);

                                    }
                                    szDefaultPrefix = new String(charExpression,
                                            nStart, nPos - nStart);
                                }
                                // Clearing the flag stops another default operator from being
                                // inserted before the term after the '='.
                                bWaitOperand = false;
                                nStart = nPos + 1;
                            }
                            break;
                        // Text glued to '(' without a space is classified here: an operator word
                        // is pushed upper-cased, and any other word is pushed as an operand.
                        case '(':
                            if (nQuot == 0) {
                                if (nStart != nPos) {
                                    String operand = new String(charExpression,
                                            nStart, nPos - nStart);
                                    if (rtIndex.IsOperator(operand) != 0) {
                                        bWaitOperand = false;
                                        stackOperator.push(operand.toUpperCase());
                                    } else {
                                        if (bWaitOperand)
                                            stackOperator.push(rtIndex.szDefaultOperator);
                                        else
                                            bWaitOperand = true;
                                        stackOperand.push(operand);
                                    }
                                }

                                // The "(" marker makes CheckRules return 2, which halts folds
                                // before they reach operators pushed outside the group.
                                stackOperator.push("(");
                                ++nLeftPres;
                                nStart = nPos + 1;
                            }
                            break;
                        // A closing parenthesis needs an open one (error 7), must not directly
                        // follow an operator word (error 9) and must follow an operand (error 6),
                        // so "a and)", "a and )" and "()" are all rejected.
                        case ')':
                            if (nQuot == 0) {
                                if (nLeftPres < 1) {
                                    rtIndex.pRetrieve.nErrorCode = 7;
                                    return -1;
                                }

                                if (nStart != nPos) {
                                    String operand = new String(charExpression,
                                            nStart, nPos - nStart);
                                    if (rtIndex.IsOperator(operand) != 0) {
                                        rtIndex.pRetrieve.nErrorCode = 9;
                                        return -1;
                                    }
                                    if (bWaitOperand)
                                        stackOperator.push(rtIndex.szDefaultOperator);
                                    else
                                        bWaitOperand = true;
                                    stackOperand.push(operand);
                                }
                                // no operand before ')'
                                else if (!bWaitOperand) {
                                    rtIndex.pRetrieve.nErrorCode = 6;
                                    return -1;
                                }
                                nStart = nPos + 1;
                                --nLeftPres;

                                // DoRules folds the operators above the group's "(" marker and,
                                // because nOp is -1, also pops that marker, closing the group.
                                if (DoRules(-1) == -1)
                                    return -1;
                            }
                            break;
                        // A space ends a token, which IsOperator classifies: a nonzero code means
                        // an operator word and zero means a search term.
                        case ' ':
                            if (nQuot == 0) {
                                if (nStart != nPos) {
                                    String operand = new String(charExpression,
                                            nStart, nPos - nStart);
                                    int nOp = rtIndex.IsOperator(operand);
                                    if (nOp != 0) {
                                        // operator after an operand
                                        if (bWaitOperand) {
                                            // Before a binary operator is pushed, pending
                                            // operators whose code is at least nOp are folded, as
                                            // is any TO or NEAR on top, so operator codes from
                                            // IsOperator act as precedence.
                                            if (DoRules(nOp) == -1)
                                                return -1;
                                            bWaitOperand = false;
                                            stackOperator.push(operand.toUpperCase());
                                        }
                                        // operator after an operator
                                        else if (nOp == 3 ||
                                                nOp == 6) {
                                            // Only codes 3 and 6 may follow another operator;
                                            // DoRules treats them as one-operand operators, so
                                            // they are pushed without any fold.
                                            stackOperator.push(operand.toUpperCase() );
                                        }
                                        else {
                                            // Any other operator directly after an operator, or at
                                            // the very start of the expression, is error 6.
                                            rtIndex.pRetrieve.nErrorCode = 6;
                                            return -1;
                                        }
                                    } else {
                                        // operand after an operand
                                        if (bWaitOperand) {
                                            // A term right after a term acts as if the default
                                            // operator stood between them, so pending work is
                                            // first folded using the default operator's code.
                                            if (DoRules(rtIndex.nDefaultOperator) == -1)
                                                return -1;
                                            stackOperator.push(rtIndex.szDefaultOperator);
                                        }
                                        else
                                            bWaitOperand = true;

                                        stackOperand.push(operand);
                                    }
                                }
                                // Runs of spaces give empty tokens, which the nStart check skips.
                                nStart = nPos + 1;
                            }
                            break;
                    }
                    ++nPos;
                }
                // A token still open at the end is pushed as an operand without being checked by
                // IsOperator.
                if (nStart != nPos) {

                    String operand = new String(charExpression, nStart, nPos - nStart);

                    if (bWaitOperand  && !stackOperand.empty()) {
                        if (!stackOperator.empty()) {
                            // The fold is skipped when no operator is waiting, since there is
                            // nothing to combine yet.
                            if (DoRules(rtIndex.nDefaultOperator) == -1)
                                return  -1;
                        }
                        stackOperator.push(rtIndex.szDefaultOperator);
                    }

                    stackOperand.push(operand);
                }
                // Both checks run after the loop, so the whole string is scanned before an
                // unclosed quote (error 8) or an unmatched '(' (error 9) is reported.
                if (nQuot != 0) {
                    rtIndex.pRetrieve.nErrorCode = 8;
                    return -1;
                }
                if (nLeftPres >= 1) {
                    rtIndex.pRetrieve.nErrorCode = 9;
                    return -1;
                }
                // With nOp 0, DoRules folds what is left; success needs a non-negative slot and
                // exactly one remaining operand, so the -2 that DoRules returns when nothing was
                // folded also ends in -1.
                if (stackOperand.size() > 1) {
                    int result = DoRules(0);
                    if (result >= 0 && stackOperand.size() == 1)
                        return result;

                    return -1;
                }
                // A lone operand that is already a slot becomes the answer as it is, while a lone
                // term is searched into slot nNextIdxId, so "cat" alone ends up in slot 0.
                if (!stackOperand.empty()) {
                    String operand = stackOperand.pop();
                    if( operand.charAt(0) == ' ' ){
                        // The leading space is trimmed off before the slot number is parsed.
                        nNextIdxId = Integer.valueOf(operand.trim());
                    }
                    else if (!rtIndex.SearchSingleIndex(szDefaultPrefix, operand, nNextIdxId))
                        return -1;
                }
                // Operators left beside a single operand may only be codes 3 or 6, each applied in
                // place to the result slot, as when the expression is one such operator word
                // followed by a term; any other leftover is error 10.
                while (stackOperator.size() > 0) {
                    int nOp = rtIndex.IsOperator( stackOperator.pop() );
                    if( nOp == 3 ||
                            nOp == 6) {
                        rtIndex.GetBitwiseSolution(nNextIdxId, nNextIdxId, nOp);
                    }
                    else{
                        rtIndex.pRetrieve.nErrorCode = 10;
                        return -1;
                    }
                }

                // The slot holding the final result, between 0 and 49.
                return nNextIdxId;
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // Logs the full expression text and reports error 27.
                ClsUtils.Write2ErrLog("RtvIdxParser.ScanExpression (ArrayIndexOutOfBoundsException)",
                        PubTools.GetCatchMessage("RTV_ERR"),
                        "[" + new String(charExpression)+"]"  );
                rtIndex.pRetrieve.nErrorCode = 27;
                return -1;

            }
            catch (StringIndexOutOfBoundsException e) {
                // Raised by charAt(0) on an empty operand, such as one from an empty quoted
                // phrase, and reported as error 27.
                ClsUtils.Write2ErrLog("RtvIdxParser.ScanExpression (StringIndexOutOfBoundsException)",
                        PubTools.GetCatchMessage("RTV_ERR"), "");
                rtIndex.pRetrieve.nErrorCode = 27;
                return -1;

            }
        } else
            // empty expression
            return -1;
    }

    /**
     * Replaces the prefix for terms that have no field name and '=' before them; the value
     * persists across later scans until replaced again.
     */
    public void SetDefaultPrefix(String szPrefix){
        szDefaultPrefix = szPrefix;
    }

    /*****************************************************************************
     * Initialize both operand and operator stacks
     ****************************************************************************/
    private void InitStack() {
        // Clearing here drops operands and operators left behind by a previous scan that returned
        // early on an error.
        stackOperand.removeAllElements();
        stackOperator.removeAllElements();
    }

    /*****************************************************************************
     * @param nOp
     *            the operator to process.
     *
     * @return the status after checking the operator.
     ****************************************************************************/
    private int CheckRules(int nOp) {
        // Codes returned: 1 for an "=" marker, 2 for a "(" marker, 4 for TO, 5 for NEAR, 3 when
        // the top operator's code is at least nOp; TO and NEAR are tested first, so they fold
        // whenever they are on top regardless of nOp. The == tests compare references, which match
        // the "(" literal pushed by ScanExpression.
        if (!stackOperator.empty()) {
            if (stackOperator.peek() == "=")
                return 1 ;

            else if (stackOperator.peek() == "(")
                return 2;
            else if (stackOperator.peek() == "-" ||(rtIndex.IsOperator(stackOperator.peek()) == 4 ))
                return 4 ;
            else if( (rtIndex.IsOperator(stackOperator.peek()) == 5 ))
                return  5 ;
            else if ((rtIndex.IsOperator(stackOperator.peek()) >= nOp))
                return 3;
        }

        // An empty operator stack, or a top operator whose code is below nOp, ends the loop in
        // DoRules.
        return 0;
    }

    /*****************************************************************************
     * Execute these rules in order below when evaluating the query expression.
     *
     * @param nOp
     *            the operator to process.
     * @return the index number to log the results of boolean or proximity operation.
     *
     ****************************************************************************/
    private int DoRules(int nOp) {

        // Folds repeatedly while CheckRules reports something to fold, pushing each result slot
        // back as an operand.
        try {
            // Stays -2 when no fold ran, for example when the top is a "(" marker, and callers
            // that test only for -1 treat that as success.
            int result = -2;
            int ret = CheckRules(nOp);
            while (ret != 0) {

                switch (ret) {
                    case 3 :
                        // Pops the operator and takes its code, which picks between the
                        // one-operand and two-operand paths below.
                        int op1, op2, op = rtIndex.IsOperator(stackOperator.pop());

                        String operand1,operand2;

                        /************************************************************************
                         * When encountered NOT operator, only one operand.
                         ***********************************************************************/
                        if( op == 3 || op == 6 ){
                            // A slot operand is transformed in place; a term is first searched
                            // into a fresh slot, which is then transformed, and nNextIdxId moves
                            // on.
                            operand1 = stackOperand.pop();
                            // operand1 is a string representation of a INTEGER value
                            if( operand1.charAt(0) == ' ' ){
                                op1 = Integer.valueOf( operand1.trim() );
                                rtIndex.GetBitwiseSolution(op1, op1, op);

                                operand1 = " " + String.valueOf(op1);
                            } else /* operand1 is a query term */ {
                                if (!rtIndex.SearchSingleIndex(szDefaultPrefix,
                                        operand1, nNextIdxId)) {
                                    return -1;
                                }
                                rtIndex.GetBitwiseSolution(nNextIdxId,
                                        nNextIdxId, op);
                                operand1 = " " + String.valueOf(nNextIdxId);
                                op1 = nNextIdxId;
                                nNextIdxId = (nNextIdxId + 1) % 50;
                            }
                        }
                        /************************************************************************
                         * Otherwise, operator is bitwise AND or OR here.
                         ***********************************************************************/
                        else {
                            // The right operand is on top, so it is popped first.
                            operand2 = stackOperand.pop();
                            operand1 = stackOperand.pop();
                            // When at least one side is already a slot, the result is written into
                            // that slot, the left one if both are; a raw term on the other side is
                            // searched into nNextIdxId without advancing it, so that slot is
                            // scratch and is overwritten by the next search.
                            switch (operand1.charAt( 0 )) {
                                /***********************************************************
                                 * sOperand1 is an integer.
                                 **********************************************************/
                                case ' ' :
                                    switch( operand2.charAt( 0 )){
                                        case ' ' :
                                            op1 = Integer.valueOf( operand1.trim() );
                                            op2 = Integer.valueOf( operand2.trim());
                                            // The result stays in op1, the left operand's slot,
                                            // which is pushed back below.
                                            rtIndex.GetBitwiseSolution(op1, op2, op);
                                            operand1 = " " + String.valueOf(op1);
                                            break;
                                        default :
                                            if (!rtIndex.SearchSingleIndex(szDefaultPrefix,
                                                    operand2, nNextIdxId)) {
                                                return -1;
                                            }
                                            op1 = Integer.valueOf( operand1.trim() );
                                            rtIndex.GetBitwiseSolution(op1,
                                                    nNextIdxId, op);
                                            operand1 = " " + String.valueOf(op1);
                                            break;
                                    }
                                    break;
                                default:
                                    switch( operand2.charAt( 0 )){
                                        case ' ' :
                                        /****************************************************
                                         * sOperand2 is an integer.
                                         ***************************************************/
                                            if (!rtIndex.SearchSingleIndex(szDefaultPrefix,
                                                    operand1, nNextIdxId)) {
                                                return -1;
                                            }
                                            // Here op1 is the right operand's slot, so the result
                                            // lands there and the left term's scratch slot is
                                            // dropped.
                                            op1 = Integer.valueOf( operand2.trim() );
                                            rtIndex.GetBitwiseSolution(op1,
                                                    nNextIdxId, op);
                                            operand1 = " " + String.valueOf(op1);
                                            break;
                                    /*******************************************************
                                     * sOperand1 & sOperand2 are query terms.
                                     ******************************************************/
                                        default:
                                            // Two raw terms take two slots, and the first keeps
                                            // the result; for "cat dog" starting at 0, cat goes to
                                            // slot 0 and dog to slot 1, they combine into 0, " 0"
                                            // is pushed, and nNextIdxId is left at 1 for reuse.
                                            op1 = nNextIdxId;
                                            // Pre-increment then modulo gives (nNextIdxId + 1) %
                                            // 50, so 49 becomes 0.
                                            nNextIdxId = ++nNextIdxId
                                                    % 50;
                                            if (!rtIndex.SearchSingleIndex(szDefaultPrefix,
                                                    operand1, op1)
                                                    || !rtIndex.SearchSingleIndex(szDefaultPrefix,
                                                    operand2, nNextIdxId)) {
                                                return -1;
                                            }
                                            rtIndex.GetBitwiseSolution(op1,
                                                    nNextIdxId, op);
                                            operand1 = " " + String.valueOf(op1);
                                            break;
                                    }
                                    break;
                            }
                        }
                        // The pushed slot stands for the folded subexpression, and result tracks
                        // the last slot written so the caller can return it.
                        stackOperand.push(operand1);
                        ret = CheckRules(nOp);
                        result = op1;
                        break;
                    /********************************************************************************
                     * When encountered "to" operator, there are two operands.
                     ********************************************************************************/
                    case 4 :
                        // The TO marker is discarded, and both bounds are popped with the right
                        // bound first.
                        stackOperator.pop();

                        operand2 = stackOperand.pop();
                        operand1 = stackOperand.pop();
                        /****************************************************************************
                         * Accept sOperand1 & sOperand2 in either strings, or integer value.
                         ***************************************************************************/
                        if ((operand1.charAt(0) == ' ' || operand2.charAt(0) == ' ')
                                && operand1.charAt(0) != operand2.charAt(0)) {
                            // A mixed pair, one term and one slot, is error 15.
                            rtIndex.pRetrieve.nErrorCode = 15;
                            return -1;
                        }

                        // SearchToIndex writes the range result into nNextIdxId, which is then
                        // pushed and advanced so the slot is kept.
                        if (!rtIndex.SearchToIndex(szDefaultPrefix, operand1,
                                operand2, nNextIdxId)) {
                            return -1;
                        }
                        stackOperand.push(" " + String.valueOf(nNextIdxId));
                        result = nNextIdxId;
                        nNextIdxId = (nNextIdxId + 1) % 50;
                        ret = CheckRules(nOp);
                        break;
                    // For an "=" marker, the left operand is passed as the prefix and the right
                    // one as the term, in place of szDefaultPrefix.
                    case 1:
                        stackOperator.pop();
                        operand2 = stackOperand.pop();
                        operand1 = stackOperand.pop();

                        if (!rtIndex.SearchSingleIndex(operand1, operand2, nNextIdxId)) {
                            return -1;
                        }

                        stackOperand.push(" " + String.valueOf(nNextIdxId));
                        result = nNextIdxId;
                        nNextIdxId = (nNextIdxId + 1) % 50;
                        ret = CheckRules(nOp);
                        break;
                    // Only a closing parenthesis, which passes nOp -1, removes the "(" marker; any
                    // other caller leaves the group open, and the loop stops.
                    case 2 :
                        if (nOp == -1) {
                            stackOperator.pop();
                        }
                        ret = 0;
                        break;
                    // NEAR also rejects a mixed pair with error 15, then searches both operands as
                    // terms into two consecutive slots.
                    case 5:
                        stackOperator.pop();
                        operand2 = stackOperand.pop();
                        operand1 = stackOperand.pop();
                        if ((operand1.charAt(0) == ' ' || operand2.charAt(0) == ' ')
                                && operand1.charAt(0) != operand2.charAt(0)) {
                            rtIndex.pRetrieve.nErrorCode = 15;
                            return -1;
                        }

                        // get the 2 operands "NEAR" results
                        op1 = nNextIdxId;
                        // The first slot ends up holding the NEAR result, and the second is left
                        // as nNextIdxId for reuse.
                        result = op1;
                        nNextIdxId = ++nNextIdxId
                                % 50;
                        if (!rtIndex.SearchSingleIndex(szDefaultPrefix,
                                operand1, op1)
                                || !rtIndex.SearchSingleIndex(szDefaultPrefix,
                                operand2, nNextIdxId)) {
                            return -1;
                        }
                        // AND the 2 "NEAR" results
                        rtIndex.GetBitwiseSolution(op1,nNextIdxId,2);
                        // NEAR the 2 "NEAR" results
                        rtIndex.SearchNearIndex(op1,operand1,operand2);
                        // push the NEAR operand results
                        operand1 = " " + String.valueOf(op1);
                        // The first slot now stands for the whole NEAR subexpression.
                        stackOperand.push(operand1);
                        // check if there's any others operator.
                        ret = CheckRules(nOp);
                        break;
                    // Any code not handled above ends the loop.
                    default:
                        ret = 0;
                        break;
                }
            }
            // The slot of the last fold, which is also the operand now on top of the stack, or -2
            // if no fold ran.
            return result;
        } catch (StringIndexOutOfBoundsException e) {
            // Raised by charAt(0) on an empty operand, and reported as error 27.
            ClsUtils.Write2ErrLog("RtvIdxParser.DoRules (StringIndexOutOfBoundsException)",
                    PubTools.GetCatchMessage("RTV_ERR"), "");
            rtIndex.pRetrieve.nErrorCode = 27;
            return -1;

        }

    }

}
