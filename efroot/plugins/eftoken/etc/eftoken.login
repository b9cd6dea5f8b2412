<?xml version="1.0" encoding="UTF-8"?>
<ef:login xmlns:ef="http://www.raldanor.com/2000/RaldaNor" title="Login">
  <ef:signature id="_token" label="Token:" type="password"/>
</ef:login>
