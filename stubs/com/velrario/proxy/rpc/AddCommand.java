// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;
import java.util.Vector;

/**
 * Registers a command (voice words, optionally a menu entry); the head unit sends OnCommand with its id.
 */
public class AddCommand extends RPCRequest
{
    private Integer cmdID;
    private String menuName;
    private Integer parentID;
    private Integer position;
    private Vector<String> vrCommands;

    public Integer getCmdID()
    {
        return cmdID;
    }

    public void setCmdID(Integer cmdID)
    {
        this.cmdID = cmdID;
    }

    public String getMenuName()
    {
        return menuName;
    }

    public void setMenuName(String menuName)
    {
        this.menuName = menuName;
    }

    public Integer getParentID()
    {
        return parentID;
    }

    public void setParentID(Integer parentID)
    {
        this.parentID = parentID;
    }

    public Integer getPosition()
    {
        return position;
    }

    public void setPosition(Integer position)
    {
        this.position = position;
    }

    public Vector<String> getVrCommands()
    {
        return vrCommands;
    }

    public void setVrCommands(Vector<String> vrCommands)
    {
        this.vrCommands = vrCommands;
    }
}
