/*
 * Forwards the update checker's progress, warnings and results to the family tree controller as
 * on-screen messages. During a check, setProgress keeps one shared INFO message alive: it reuses
 * that message while its time to live is at least MESSAGE_TIME_FACADE_LIMIT, otherwise it creates
 * and adds a new one, and in both cases it resets the time to live to 2000. The showMessage flag
 * starts true and is switched off by handleNewVersion and by the up-to-date and new-version
 * results, after which progress text only reaches the superclass. logResult turns each result into
 * controller messages and records downloadSiteUrl for the two successful outcomes, and hideMessage
 * hides and drops the shared message.
 */
package familytree.gui;

import abtupdatechecker.AbstractUpdateHandler;
import abtupdatechecker.AbtUpdateChecker;
import abtupdatechecker.GUIApplicationUpdateHandler;

import arcommon.ui.other.GUIUtil;

import familytree.data.FamilyTreeConstants;
import familytree.data.Message;

/**
 * Handles the update of this application.
 */
public class FamilyTreeUpdateHandler extends GUIApplicationUpdateHandler
{
	/** The download site url that was used the last time of checking for updates. */
  public static String downloadSiteUrl;

  // ================================================================================================================

  /** Used to handle log messages. */
  private FamilyTreeController familyTreeController;

  /** A message which is used to show an update is in progress. */
  private Message message;

  /** If true, a message will be shown. */
  private boolean showMessage;

	// ================================================================================================================

	/**
	 * Constructor.
	 *
   * @param familyTreeController used to handle log messages.
	 */
	public FamilyTreeUpdateHandler(FamilyTreeController familyTreeController)
	{
		this.familyTreeController = familyTreeController;
		this.showMessage = true;
  }

  // ================================================================================================================

  @Override
  protected void handleNewVersion()
  {
    // The flag is cleared before hiding, so a setProgress call that arrives later cannot create
    // and show a fresh progress message.
    this.showMessage = false;
    this.hideMessage();
    super.handleNewVersion();
  }

  // ================================================================================================================

  @Override
  protected void shutdownApplication(FORCE_LEVEL forceLevel)
  {
    // Only CLOSE_WINDOWS goes through the controller's closeApplication; every other force level
    // is passed to the superclass unchanged.
    if (forceLevel != FORCE_LEVEL.CLOSE_WINDOWS)
      super.shutdownApplication(forceLevel);
    else
      this.familyTreeController.closeApplication();
  }

  // ================================================================================================================
  
  @Override
  public void setProgress(String message)
  {
  	super.setProgress(message);
  	
  	// Once showMessage is false the superclass still receives the progress text, but nothing more
  	// is displayed.
  	if (!this.showMessage)
  		return;
    
    final String message2 = message;
    
    // A message whose time to live has dropped below the limit is not reused; a new one replaces
    // the field and is added through GUIUtil.runInEventThreadAndWait.
    if (this.message != null && this.message.getTimeToLive() >= FamilyTreeConstants.MESSAGE_TIME_FACADE_LIMIT)
      this.message.setMessage(message2);
    else
    {
  		this.message = new Message(message2, null, Message.MessageType.INFO);
  		GUIUtil.runInEventThreadAndWait(new Runnable()
      {
        @Override
        public void run()
        {
    	  	FamilyTreeUpdateHandler.this.familyTreeController.addMessage(FamilyTreeUpdateHandler.this.message);
        }
      });
    }
	  
	  // Runs for both the reused and the new message, so a steady stream of progress calls keeps
	  // the same message from running out.
	  this.message.setTimeToLive(2000);
  }

  // ================================================================================================================
  
  @Override
  public void logWarning(String warning)
  {
  	super.logWarning(warning);
		final Message message = new Message(warning, null, Message.MessageType.WARNING);
		this.familyTreeController.addMessage(message);
  }

  // ================================================================================================================

	@Override
  public void logResult(String result, AbstractUpdateHandler.UpdateCheckResult updateCheckResult)
  {
		super.logResult(result, updateCheckResult);
		
		// Any result value without a case here reaches the default branch and throws a
		// RuntimeException.
		switch (updateCheckResult)
		{
		  case APPLICATION_IS_UP_TO_DATE:
  			this.hideMessage();
  			this.showMessage = false;
  			downloadSiteUrl = calculateDownloadSiteUrl();
		  	break;
		  case NEW_VERSION_FOUND:
  			// Unlike the up-to-date case, the progress message is not hidden here.
  			this.showMessage = false;
  			downloadSiteUrl = calculateDownloadSiteUrl();
		  	break;
		  case FAILED:
  			this.hideMessage();
		    // The whole log is replayed line by line; a line counts as an error if it contains
		    // "Exception: ", ends with the result text or starts with a tab followed by "at ", so
		    // a stack frame such as "\tat a.B.run(B.java:1)" is shown as ERROR and other lines as
		    // INFO.
		    String[] log = this.getLog().split("\n");
				for (String logLine : log)
				{
					boolean isError = logLine.contains("Exception: ") || logLine.endsWith(result) || logLine.startsWith("\tat ");
					this.familyTreeController.addMessage(logLine, (isError ? Message.MessageType.ERROR : Message.MessageType.INFO));
				}
		  	break;
		  case NO_DOWNLOAD_DOMAINS_SET:
		  	// The warning is suppressed when the checker's noOutputOnNoDownloadDomainsSet flag is
		  	// set.
		  	if (!AbtUpdateChecker.noOutputOnNoDownloadDomainsSet)
				{
  				final Message message = new Message(result, null, Message.MessageType.WARNING);
  				this.familyTreeController.addMessage(message);
				}
		  	break;
		  case NO_VERSION_CHECK_PERFORMED:
  			this.hideMessage();
		  	final Message message = new Message(result, null, Message.MessageType.INFO);
				this.familyTreeController.addMessage(message);
		  	break;
      case HOST_NOT_FOUND:
        this.hideMessage();
        final Message message2 = new Message(result, null, Message.MessageType.WARNING);
        this.familyTreeController.addMessage(message2);
        break;
      default:
		    throw new RuntimeException("Unknown updateCheckResult " + updateCheckResult);
		}
  }

  // ================================================================================================================
  
  /**
   * Hides the progress message.
   */
  private void hideMessage()
  {
  	// Nothing to hide when no progress message is showing.
  	if (this.message == null)
  		return;
  	
  	GUIUtil.runInEventThreadAndWait(new Runnable()
    {
      @Override
      public void run()
      {
		  	FamilyTreeUpdateHandler.this.message.hide();
  	  	// The field is cleared after hiding, so the next setProgress call with showMessage still
  	  	// true builds a new message.
  	  	FamilyTreeUpdateHandler.this.message = null;
    	}
    });
  }

  // ================================================================================================================
  
  /**
   * Sets the family tree controller.
   *
   * @param familyTreeController the controller to set.
   */
  public void setFamilyTreeController(FamilyTreeController familyTreeController)
  {
    // A progress message that is already showing is added to the new controller as well, so it
    // does not vanish when the controller is replaced.
    this.familyTreeController = familyTreeController;
    if (this.message != null)
      this.familyTreeController.addMessage(this.message);
  }

  // ================================================================================================================

}
