package net.jalsavo.papyrus;

/**
 * Section mark of type "question": an exam question answered wrongly, by the question's identifier.
 */
public class PapyrusQuestionMark extends PapyrusSectionMark {

    public PapyrusQuestionMark() {
        super(getMarkType());
    }

    public static String getMarkType() {
        return "question";
    }
}
