package net.sourceforge.quatetra.util;

import java.util.Date;

/**
 * The outcome of one check: when it started and ended, whether it succeeded, and whether its
 * inner timeout passed first.
 */
public class ExecStats
{
    private Date    startDate;
    private Date    endDate;
    private boolean success;
    private boolean innerTimeoutOccured;

    public ExecStats(Date startDate)
    {
        this.startDate = startDate;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public boolean isInnerTimeoutOccured()
    {
        return innerTimeoutOccured;
    }

    public void setInnerTimeoutOccured(boolean innerTimeoutOccured)
    {
        this.innerTimeoutOccured = innerTimeoutOccured;
    }
}
