/*
 * Groups the quiz view's contracts. Delegate extends StoreBaseView.Delegate with answer, swipe and
 * environment callbacks. Impl lets a view be told whether to show an instant answer.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.basekit.GestureRecognizer;

public class QuizBaseView
{
    public interface Delegate extends StoreBaseView.Delegate
    {
        public void quizViewDidAnswerForObjects(StoreBaseView view, ArrayList<PapyrusObject> items, boolean instantAnswer);
        public void quizViewDidSwipeWithGestureRecognizer(StoreBaseView view, GestureRecognizer gestureRecognizer);
        public HashMap<String, String> getEnvironmentForQuizView(StoreBaseView view);
    }

    public interface Impl
    {
        public void showInstantAnswer(boolean instantAnswer);
    }
}
