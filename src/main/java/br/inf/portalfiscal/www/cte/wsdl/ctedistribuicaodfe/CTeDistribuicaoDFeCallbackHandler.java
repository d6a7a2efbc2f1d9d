package br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe;

/**
 *  CTeDistribuicaoDFeCallbackHandler.java
 */


public abstract class CTeDistribuicaoDFeCallbackHandler{



    /**
     * Handed back unchanged through getClientData when the stub calls receiveResult or
     * receiveError, so state can follow an asynchronous call without a subclass field.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be avilable at the time this callback is called.
     */
    public CTeDistribuicaoDFeCallbackHandler(Object clientData){
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public CTeDistribuicaoDFeCallbackHandler(){
        // With this constructor getClientData always returns null.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        return clientData;
     }

        
           /**
            * Call back method for cteDistDFeInteresse method
            * override this method for handling normal response from cteDistDFeInteresse operation
            */
           public void receiveResultcteDistDFeInteresse(
                    CTeDistribuicaoDFeStub.CteDistDFeInteresseResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from
           * cteDistDFeInteresse operation
           */
            public void receiveErrorcteDistDFeInteresse(java.lang.Exception e) {
            }
                


       }
