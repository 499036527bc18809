/*
 * Listener contract for reporting an edited numeric value or edited text.
 */
package diwali.video.maker;

public interface EditCallback {

    void onValueChanged(float value);

    void onTextChanged(String s);

}
