# Closes the workbench gracefully, as a window manager would: sends WM_DELETE_WINDOW to every
# viewable top-level window that takes it. Needs Debian's python3-xlib (/usr/bin/python3).
from Xlib import X, display
from Xlib.protocol import event

d = display.Display()
protocols = d.intern_atom('WM_PROTOCOLS')
delete = d.intern_atom('WM_DELETE_WINDOW')
for window in d.screen().root.query_tree().children:
    if (window.get_attributes().map_state == X.IsViewable
            and delete in (window.get_wm_protocols() or [])):
        window.send_event(event.ClientMessage(window=window, client_type=protocols,
                                              data=(32, [delete, X.CurrentTime, 0, 0, 0])))
d.flush()
