/*
 * Spinner that starts with no item selected and shows its prompt text in place of a selection.
 * setAdapter wraps the given adapter in a dynamic proxy that forwards each call to it, except
 * getView with a negative position, which returns a prompt view. It then forces both the next and
 * the current selected position to INVALID_POSITION through reflection. The spinner therefore
 * renders position -1 until the user picks an item.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import solredor.VoipGain.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends Spinner {
    private Context       context;

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    protected SpinnerAdapter wrapAdapter(
            SpinnerAdapter delegate) {
        // The proxy implements only SpinnerAdapter, so getAdapter returns an object that cannot be
        // cast to the delegate's own class or to any other interface it has.
        return(
                (SpinnerAdapter)Proxy.newProxyInstance(
                        delegate.getClass().getClassLoader(),
                        new Class[] {SpinnerAdapter.class},
                        new PromptAdapterHandler(delegate)
                )
        );
    }

    public void setAdapter(SpinnerAdapter delegate) {
        super.setAdapter(wrapAdapter(delegate));
        try {
            // The position setters are not accessible, so clear the selection through reflection
            Method setNext = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            setNext.setAccessible(true);
            setNext.invoke(this, AdapterView.INVALID_POSITION);

            Method setSelected = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            setSelected.setAccessible(true);
            setSelected.invoke(this, AdapterView.INVALID_POSITION);

        } catch(Exception e) {
            // A reflection failure, such as a missing private method, becomes an unchecked
            // exception, so setAdapter fails outright rather than keeping the default selection.
            throw new RuntimeException(e);
        }
    }

    // Forwards all adapter calls, but shows the prompt when no item is selected
    protected class PromptAdapterHandler
            implements InvocationHandler {
        protected SpinnerAdapter delegate = null;
        protected Method getViewMethod = null;

        protected PromptAdapterHandler(SpinnerAdapter delegate) {
            this.delegate = delegate;
            try {
                // Looked up once here so that invoke can compare each intercepted method against
                // it.
                getViewMethod=SpinnerAdapter.class.getMethod("getView", new Class[] { int.class, View.class, ViewGroup.class });
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        protected View createPromptView(int position, View convertView, ViewGroup parent) {
            if(position < 0) {
                // The prompt reuses the dropdown_item layout and takes its text from the spinner's
                // prompt.
                TextView prompt = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dropdown_item, parent, false);
                prompt.setText(getPrompt());
                return(prompt);
            }

            return(delegate.getView(position, convertView, parent));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Proxy calls to equals, hashCode and toString also arrive here, so they too are
                // answered by the delegate.
                return(method.equals(getViewMethod) && (Integer)args[0] < 0 ? createPromptView((Integer)args[0], (View)args[1], (ViewGroup)args[2]) : method.invoke(delegate, args));
            } catch(InvocationTargetException e) {
                // Unwrapping lets the delegate's own exceptions reach callers unchanged.
                throw e.getTargetException();
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
