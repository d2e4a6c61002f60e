/*
 * Builds the XML request that changes an existing WebEx meeting and turns the WebEx reply into a
 * result node. process writes an envelope string holding the constructor's credentials and an
 * empty bodyContent. createRequest then parses it into the request's document, copies the client's
 * meeting fields into bodyContent, checks them with validateRequest and serializes the result.
 * validateRequest records the first missing element in strMissingAttr, which createRequest puts
 * into the fault text, so the two run in that order on the same instance. getSoapResp is called
 * separately on the parsed server reply and either returns a success element or throws a
 * SOAPFault.
 */
package com.valmeren.applicationconnector.webex;

import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.CordysLogger;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

  class SetMeeting implements Meeting{

	  private int siteID = 0;
	  private String strUserID = "";
          private String strPWD = "";
          private String strPID = "";
          /**
           * Written only by validateRequest on a failing check and read by createRequest for the
           * fault message; the constructor starts it empty.
           */
          private String strMissingAttr = "";
          
          static CordysLogger webexLogger = CordysLogger.getCordysLogger(
                  "Cordys.Integrator.ApplicationConnector.WebExService");
	  
       /**
        * Keeps the site number and the user, password and partner values that process writes into
        * the securityContext header.
        */
       public SetMeeting(int psiteID,String pUserID,String pPWD,String pPID){
		     siteID = psiteID;
		     strUserID = pUserID;
                     strPWD = pPWD;
                     strPID = pPID;
                     strMissingAttr = "";
        }

      /**
       * Returns the serialized, validated request ready to send; a SOAPFault from createRequest
       * propagates when a mandatory element is missing.
       */
      public String process(int prequest) throws SOAPFault,Exception
      {
         //Create WebEx Secuirty context

         String strWebExRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

	     strWebExRequest += "<serv:message xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
		                   +"xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\" "
						   +"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service http://www.webex.com/schemas/2002/06/service/service.xsd\">\r\n";

		 strWebExRequest += "<header>\r\n";
		 strWebExRequest += "<securityContext>\r\n";
		 // Values are escaped, so markup characters in the credentials stay text.
		 strWebExRequest += "<webExID>"+WebExMethod.escapeXml(strUserID)+"</webExID>\r\n";
                 strWebExRequest += "<password>"+WebExMethod.escapeXml(strPWD)+"</password>\r\n";
                 strWebExRequest += "<siteID>"+siteID+"</siteID>\r\n";
		 strWebExRequest += "<partnerID>"+WebExMethod.escapeXml(strPID)+"</partnerID>\r\n";
		 strWebExRequest += "</securityContext>\r\n";
		 strWebExRequest += "</header>\r\n";
		 strWebExRequest += "<body>\r\n";
		 // bodyContent is left empty in the string; its children are added after parsing, not by
		 // concatenation.
		 strWebExRequest += "<bodyContent xsi:type=\"java:com.webex.service.binding.meeting.SetMeeting\" "
		 +"xmlns:att=\"http://www.webex.com/schemas/2002/06/service/meeting\" "
		 +"xsi:schemaLocation=\"http://www.webex.com/schemas/2002/06/service/meeting http://www.webex.com/schemas/2002/06/service/meeting/meeting.xsd\">\r\n";
		 //Add the content comes from the client
		 strWebExRequest += "</bodyContent>\r\n";
		 strWebExRequest += "</body>\r\n";
		 strWebExRequest += "</serv:message>\r\n";

         String strSetMeetingReq= createRequest(prequest, strWebExRequest);
         return strSetMeetingReq;
     }

    private String createRequest(int prequestNode, String strRequest) throws Exception,SOAPFault  {

         Document reqDoc = Node.getDocument(prequestNode);
         // The template is parsed into the same document as the request node so nodes can be
         // duplicated between the two trees; docRoot is deleted on both the failure and the
         // success exit.
         int docRoot=reqDoc.parseString(strRequest);

         //append the request to body content node
         int bodyContent = Find.firstMatch(docRoot,"<serv:message><body><bodyContent>");
         // If the template's bodyContent is not found, bodyContent stays 0 or less and
         // validateRequest then returns false.
         if ( bodyContent > 0 )
         {
             int newNode = Find.firstMatch(prequestNode,"?<tuple><new><meeting>");
             // Appends duplicates of the client's <new><meeting> children, first through last,
             // under bodyContent; the <meeting> wrapper itself is not included.
             Node.duplicateAndAppendToChildren(Node.getFirstChild(newNode),Node.getLastChild(newNode),bodyContent);
         }

         //check the request  for valid  values
         if ( !validateRequest(bodyContent) ){
              Node.delete(docRoot);
              throw new SOAPFault("Server.NotImplememted","Mandatory Attributes "+strMissingAttr.trim()+" missing for SetMeeting");
          }

        String strSetMeetingReq = Node.writeToString(docRoot,false);
        Node.delete(docRoot);
        // Only the logged copy is masked; the returned string still carries the password. The
        // non-greedy pattern stops at the first closing tag, so <password>a</password> becomes
        // <password>*****</password>.
        if (webexLogger.isDebugEnabled())
	      {
	      	// mask the password before logging the request
	      	webexLogger.debug("WebexRequest :"+strSetMeetingReq.replaceAll("<password>.*?</password>", "<password>*****</password>"));
	      }
       return strSetMeetingReq;
   }

   /**
    * Returns true only if every required element is present, and those with data checked are
    * non-empty. Checks run in a fixed order and stop at the first failure, so strMissingAttr names
    * one element: the bare name when it is absent, the name plus " Value" when it exists with
    * empty text. A reqNode of 0 or less returns false without touching strMissingAttr.
    */
   private boolean validateRequest(int reqNode)
   {

       if ( reqNode > 0 ){
            int metaData = Find.firstMatch(reqNode,"?<metaData>");
            if ( metaData > 0 ){
              int confName = Find.firstMatch(metaData,"fChild<confName>");
                  if ( confName > 0 ){
                         if (Node.getData(confName).equals("")){
                           strMissingAttr = "confName Value";
                           return false;
                         }
                  }else{
                     strMissingAttr = "confName";
                     return false;
                  }
              int  meetingType = Find.firstMatch(metaData,"fChild<meetingType>");
                  if ( meetingType > 0 ) {
                      if (Node.getData(meetingType).equals("")){
                         strMissingAttr = "meetingType Value";
                         return false;
                      }
                  }else{
                    strMissingAttr = "meetingType";
                    return false;
                  }
            }else {
             strMissingAttr = "metaData";
            return false;
            }
         // participants
         int attendee = Find.firstMatch(reqNode,"?<participants><attendees><attendee>");
         // Participants are optional: with no attendee the block is skipped, but once one exists a
         // person with non-empty name and email is required.
         if (attendee >0){
              // person is searched from reqNode rather than from the attendee node found above.
              int person = Find.firstMatch(reqNode,"?<participants><attendees><attendee><person>");
              if ( person > 0 ){
                   int name = Find.firstMatch(person,"?<name>");
                   if(name > 0){
                      if (Node.getData(name).equals("")){
                           strMissingAttr = "name Value";
                          return false;
                      }
                   }else{
                     strMissingAttr = "name";
                       return false;
                   }
                   int email = Find.firstMatch(person,"?<email>");
                   if ( email > 0) {
                      if (Node.getData(email).equals("")){
                          strMissingAttr = "email Value";
                          return false;
                      }
                   } else{
                     strMissingAttr = "email";
                     return false;
                   }
              } else{
                strMissingAttr = "person";
                return false;
               }
         }

         // enable options
         int enableOptions = Find.firstMatch(reqNode,"?<enableOptions>");
         // enableOptions only has to exist; its content is not checked.
         if (enableOptions > 0){

          }else{
             strMissingAttr = "enableOptions";
              return false;
           }

         // schedule
         int schedule = Find.firstMatch(reqNode,"?<schedule>");
          // schedule is mandatory and needs a non-empty startDate; repeat and remind are optional,
          // but when present each needs a non-empty repeatType or enableReminder.
          if (schedule >0 ){
               int startDate = Find.firstMatch(schedule,"?<startDate>");
               if ( startDate > 0 ){
                  if (Node.getData(startDate).equals("")){
                      strMissingAttr = "startDate Value";

                      return false;
                  }
               } else {
               strMissingAttr = "startDate";
                return false;
               }

               // repeat:not mandatory
                 int repeat = Find.firstMatch(reqNode,"?<repeat>");
                 // repeat and remind are searched from reqNode, so they are matched anywhere under
                 // bodyContent, not only inside schedule.
                 if (repeat >0) {
                   int repeatType = Find.firstMatch(repeat,"?<repeatType>");
                   if ( repeatType > 0 ){
                        if (Node.getData(repeatType).equals("")){
                          strMissingAttr = "repeatType Value";
                           return false;
                           }
                   } else {
                     strMissingAttr = "repeatType";
                   return false;
                   }
                 }
              // remind:not mandatory
               int remind = Find.firstMatch(reqNode,"?<remind>");
               if (remind > 0){
                 int enableReminder = Find.firstMatch(remind,"?<enableReminder>");
                 if (enableReminder > 0) {
                  if (Node.getData(enableReminder).equals("")){
                      strMissingAttr = "enableReminder Value";
                      return false;
                     }
                 } else {
                   strMissingAttr = "enableReminder";
                   return false;
                 }
              }
         }else{
           strMissingAttr = "schedule";
           return false;
          }

           // meetingKey
           int meetingKey = Find.firstMatch(reqNode,"?<meetingkey>");
           // Matched under the lowercase tag meetingkey and must be non-empty.
           if (meetingKey > 0 ){
              if (Node.getData(meetingKey).equals("")){
                 strMissingAttr = "meetingkey Value";
                  return false;
              }
           }else{
              strMissingAttr = "meetingkey";
              return false;
           }

           int status = Find.firstMatch(reqNode,"?<status>");
           // Like enableOptions, status must exist but its text is not checked.
           if ( status > 0 ){
           }else {
            strMissingAttr = "status";
            return false;
           }
        return true;
   }
   // Reached only when reqNode is 0 or less, that is when bodyContent was not found.
   return false;
}

  /**
   * A serv:result of Success, in any letter case, returns a new <meeting>Success</meeting> text
   * element created in the reply's document. Any other result throws WBXServer.Error with the
   * serv:reason text, or "Operation failed" without one. If serv:response is absent, a plain
   * <response> element's reason becomes the fault text. The method returns only on success.
   */
  public int getSoapResp(int pWBXResp) throws SOAPFault{

    //Parse the WebEx response
    //Check for the following tags <serv:response> ;<response>

    int respNode = Find.firstMatch(pWBXResp,"?<serv:response>");
    if (respNode >0 ){
        String strResult = Node.getDataElement(respNode, "serv:result", null);
        if (strResult.equalsIgnoreCase(("Success"))){
                Document respDoc = Node.getDocument(pWBXResp);
                int meeting = respDoc.createTextElement("meeting","Success");
                return meeting;
        }
        else {
             int reason = Find.firstMatch(pWBXResp,"?<serv:response><serv:reason>");
             if(reason > 0)
              throw new SOAPFault("WBXServer.Error",Node.getData(reason));
             else
              throw new SOAPFault("WBXServer.Error","Operation failed");
           }
         } else{
                     respNode = Find.firstMatch(pWBXResp,"?<response>");
                     if(respNode > 0)
                      throw new SOAPFault("WBXServer.Error",Node.getDataElement(respNode, "reason", null));
                    else
                      throw new SOAPFault("WBXServer.Error","Operation failed");
         }
     }
}
