/*
 * Declares a device session contract: lifecycle calls to close and reset, setters for mode, name
 * and three model objects, a count, and label lookup by integer id.
 */
package session;

import com.cyvevex.dp4mobile.common.models.view.ElementDescriptor;
import com.cyvevex.dp4mobile.common.models.dto.Failure;
import com.cyvevex.dp4mobile.common.models.dto.Report;

public interface DeviceSession {

    void close();
    void setMode(int mode);
    void setName(String name);
    int getCount();
    void reset();
    void setCallback(Failure failure);
    void setEnvelope(ElementDescriptor descriptor);
    void setConfig(Report report);
    String getLabel(int id);

}
