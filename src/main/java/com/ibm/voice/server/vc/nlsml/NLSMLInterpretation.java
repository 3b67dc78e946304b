package com.ibm.voice.server.vc.nlsml;

/**
 * One interpretation of an NLSML result.
 */
public class NLSMLInterpretation {
    private final String grammar;
    private final String semantic;
    private final NLSMLInput input;

    NLSMLInterpretation(String grammar, String semantic, NLSMLInput input) {
        this.grammar = grammar;
        this.semantic = semantic;
        this.input = input;
    }

    /**
     * @return the grammar attribute as sent, empty when there is none
     */
    public String getGrammar() {
        return grammar;
    }

    /**
     * @return the instance as an ECMAScript expression: an object literal for elements, else a
     *         string literal of its text (of the input's text when there is no instance)
     */
    public String getSemantic() {
        return semantic;
    }

    public NLSMLInput getInput() {
        return input;
    }
}
