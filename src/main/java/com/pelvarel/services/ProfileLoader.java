/*
 * Runnable that runs a bm request for an int id. On success it passes the response and id to
 * handleInviteFlow, otherwise to handleFailure; it sends no reply of its own.
 */
package com.pelvarel.services;

import android.support.v7.bm;

class ProfileLoader
  implements Runnable
{
  final LoaderService service;
  final int id;
  final int requestCode;
  
  ProfileLoader(LoaderService service, int id, int requestCode) {
    this.service = service;
    this.id = id;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bm.a response = new bm(this.id).b();
    
    if (LoaderService.isSuccess(this.service, response.a())) {
      LoaderService.handleInviteFlow(this.service, response, this.requestCode, this.id);
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
