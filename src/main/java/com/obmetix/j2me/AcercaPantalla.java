/*
 * Builds a read-only about form showing the app name with C.APP_VERSION, an about text and the
 * author, all fetched through I18n; its back command returns control to the midlet through
 * volver().
 */
package com.obmetix.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Acerca de: nombre, versión, texto y autor.
 */
public class AcercaPantalla extends Form implements CommandListener {

    private final ObmetixMidlet mid;

    public AcercaPantalla(ObmetixMidlet mid) {
        super(I18n.t("menu.acerca"));
        this.mid = mid;

        append(new StringItem(null,
                I18n.t("app.nombre") + " " + C.APP_VERSION + "\n\n"));
        append(new StringItem(null, I18n.t("acerca.texto")));
        append(new StringItem(null, "\n\n" + I18n.t("app.autor")));

        addCommand(cmdVolver);
        setCommandListener(this);
    }

    /**
     * Static, so its label is looked up once when the class initializes and is shared by every
     * instance.
     */
    private static final Command cmdVolver = new Command(I18n.t("comun.atras"), Command.BACK, 0);

    public void commandAction(Command c, Displayable d) {
        // No check on c is needed because cmdVolver is the only command added.
        mid.volver();
    }
}
