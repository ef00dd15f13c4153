package it.smart.remote.command;

public class TermCommand extends RemoteCommand
{
  public TermCommand(org.dom4j.Document document)
  {
    super(document);
  }

  /**
   * Method called when server is in request of immediate response.
   */
  public String getImmediateResponse()
  {
    // Always replies with the standard immediate response and nothing more.
    return getStandardImmediateResponse();
  }
}
